package com.albevan.ur.realtime.impl;

/**
 * Defines the configuration of the UR Realtime Client.
 * The default constructor uses default values for the buffer length and the ring buffer size.
 */
public class UrRealtimeClientConfig
{
   private static final int DEFAULT_BUFFER_LENGTH_BYTES = 4096;
   private static final int DEFAULT_RING_BUFFER_SIZE = 10;

   private final int _bufferLengthByte;
   private final int _ringBufferSize;

   public UrRealtimeClientConfig()
   {
      this(DEFAULT_BUFFER_LENGTH_BYTES, DEFAULT_RING_BUFFER_SIZE);
   }

   /**
    * Values are not checked; each start allocates ringBufferSize buffers of bufferLengthByte
    * bytes, by default 10 × 4096 = 40960 bytes.
    */
   public UrRealtimeClientConfig(int bufferLengthByte, int ringBufferSize)
   {
      _bufferLengthByte = bufferLengthByte;
      _ringBufferSize = ringBufferSize;
   }

   public int getBufferLengthByte()
   {
      return _bufferLengthByte;
   }

   public int getRingBufferSize()
   {
      return _ringBufferSize;
   }
}
