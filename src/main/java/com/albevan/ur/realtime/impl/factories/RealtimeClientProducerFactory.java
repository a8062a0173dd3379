/*
 * Creates a producer for a given ring buffer, passing along the socket factory and input-stream
 * factory set at construction. The buffer is the same instance the service also gives to the
 * consumer it creates, so each producer it makes is tied to exactly one run's buffer.
 */
package com.albevan.ur.realtime.impl.factories;

import com.albevan.ur.realtime.impl.RealtimeClientMessage;
import com.albevan.ur.realtime.impl.RealtimeClientProducer;
import com.albevan.ur.realtime.impl.RingBuffer;

import javax.net.SocketFactory;

public class RealtimeClientProducerFactory
{
   private final SocketFactory _socketFactory;
   private final RealtimeClientProducerInputStreamFactory _realtimeClientProducerInputStreamFactory;

   public RealtimeClientProducerFactory(SocketFactory socketFactory, RealtimeClientProducerInputStreamFactory realtimeClientProducerInputStreamFactory)
   {
      _socketFactory = socketFactory;
      _realtimeClientProducerInputStreamFactory = realtimeClientProducerInputStreamFactory;
   }

   public RealtimeClientProducer createRealtimeClientProducer(RingBuffer<RealtimeClientMessage> realtimeClientMessageRingBuffer)
   {
      return new RealtimeClientProducer(_socketFactory, _realtimeClientProducerInputStreamFactory, realtimeClientMessageRingBuffer);
   }
}
