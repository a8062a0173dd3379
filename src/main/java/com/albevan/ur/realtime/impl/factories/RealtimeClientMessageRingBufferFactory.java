/*
 * Preallocates a ring buffer of messages sized from the config, each message backed by its own
 * heap ByteBuffer.
 */
package com.albevan.ur.realtime.impl.factories;

import com.albevan.ur.realtime.impl.RealtimeClientMessage;
import com.albevan.ur.realtime.impl.RingBuffer;
import com.albevan.ur.realtime.impl.UrRealtimeClientConfig;

import java.nio.ByteBuffer;

public class RealtimeClientMessageRingBufferFactory
{
   private final UrRealtimeClientConfig _urRealtimeClientConfig;

   public RealtimeClientMessageRingBufferFactory(UrRealtimeClientConfig urRealtimeClientConfig)
   {
      _urRealtimeClientConfig = urRealtimeClientConfig;
   }

   public RingBuffer<RealtimeClientMessage> createRealtimeClientMessageRingBuffer()
   {
      // With the default config this gives 10 slots of 4096 bytes, about 40 KiB per call; a size
      // of zero yields an empty array, and a negative size throws NegativeArraySizeException.
      RealtimeClientMessage[] realtimeClientMessageRingBufferArray = new RealtimeClientMessage[_urRealtimeClientConfig.getRingBufferSize()];

      for (int i = 0; i < realtimeClientMessageRingBufferArray.length; ++i)
      {
         realtimeClientMessageRingBufferArray[i] = new RealtimeClientMessage(ByteBuffer.allocate(_urRealtimeClientConfig.getBufferLengthByte()));
      }

      return new RingBuffer<RealtimeClientMessage>(realtimeClientMessageRingBufferArray);
   }
}
