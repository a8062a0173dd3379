/*
 * Builds a consumer for each ring buffer it is given, pairing that buffer with the client and
 * listeners fixed at construction. The service calls it once per start, so every consumer it makes
 * shares those two objects while each run gets its own buffer.
 */
package com.albevan.ur.realtime.impl.factories;

import com.albevan.ur.realtime.impl.RealtimeClientConsumer;
import com.albevan.ur.realtime.impl.RealtimeClientListeners;
import com.albevan.ur.realtime.impl.RealtimeClientMessage;
import com.albevan.ur.realtime.impl.RingBuffer;
import com.albevan.ur.realtime.impl.UrRealtimeClient;

public class RealtimeClientConsumerFactory
{
   private final UrRealtimeClient _urRealtimeClient;
   private final RealtimeClientListeners _realtimeClientListeners;

   public RealtimeClientConsumerFactory(UrRealtimeClient urRealtimeClient, RealtimeClientListeners realtimeClientListeners)
   {
      _urRealtimeClient = urRealtimeClient;
      _realtimeClientListeners = realtimeClientListeners;
   }

   public RealtimeClientConsumer createRealtimeClientConsumer(RingBuffer<RealtimeClientMessage> realtimeClientMessageRingBuffer)
   {
      return new RealtimeClientConsumer(_urRealtimeClient, realtimeClientMessageRingBuffer, _realtimeClientListeners);
   }
}
