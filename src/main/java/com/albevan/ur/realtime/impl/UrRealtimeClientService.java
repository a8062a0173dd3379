/*
 * Runs a producer and a consumer, each on its own single-thread executor, joined by one ring
 * buffer of messages. start() builds a fresh buffer, creates the producer and consumer around that
 * same instance, and submits each to its executor. stop(timeoutMs) signals both to stop, shuts
 * both executors down with interruption and waits for them to terminate. The two executor fields
 * and the producer and consumer fields are the shared state that both methods read to decide
 * whether a call is allowed.
 */
package com.albevan.ur.realtime.impl;

import com.albevan.ur.realtime.impl.factories.RealtimeClientConsumerFactory;
import com.albevan.ur.realtime.impl.factories.RealtimeClientMessageRingBufferFactory;
import com.albevan.ur.realtime.impl.factories.RealtimeClientProducerFactory;
import com.albevan.ur.realtime.impl.factories.RealtimeClientServiceExecutorFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class UrRealtimeClientService
{
   private static final Logger LOGGER = Logger.getLogger(UrRealtimeClientService.class.getName());

   private static final String PRODUCER_THREAD_NAME = "RealtimeClientProducerThread";
   private static final String CONSUMER_THREAD_NAME = "RealtimeClientConsumerThread";

   private final RealtimeClientMessageRingBufferFactory _realtimeClientMessageRingBufferFactory;
   private final RealtimeClientProducerFactory _realtimeClientProducerFactory;
   private final RealtimeClientConsumerFactory _realtimeClientConsumerFactory;
   private final RealtimeClientServiceExecutorFactory _realtimeClientServiceExecutorFactory;

   /**
    * Null until the first start; after a stop they keep the old instances, so the start checks
    * fall back on executor state alone.
    */
   private RealtimeClientProducer _realtimeClientProducer;
   private RealtimeClientConsumer _realtimeClientConsumer;
   private ExecutorService _producerExecutor;
   private ExecutorService _consumerExecutor;

   public UrRealtimeClientService(RealtimeClientMessageRingBufferFactory realtimeClientMessageRingBufferFactory,
                                  RealtimeClientProducerFactory realtimeClientProducerFactory,
                                  RealtimeClientConsumerFactory realtimeClientConsumerFactory,
                                  RealtimeClientServiceExecutorFactory realtimeClientServiceExecutorFactory)
   {
      _realtimeClientMessageRingBufferFactory = realtimeClientMessageRingBufferFactory;
      _realtimeClientProducerFactory = realtimeClientProducerFactory;
      _realtimeClientConsumerFactory = realtimeClientConsumerFactory;
      _realtimeClientServiceExecutorFactory = realtimeClientServiceExecutorFactory;

      // The executors are created here, and again by a start that follows a stop; each runs on a
      // thread with its fixed name.
      _producerExecutor = realtimeClientServiceExecutorFactory.createExecutorService(PRODUCER_THREAD_NAME);
      _consumerExecutor = realtimeClientServiceExecutorFactory.createExecutorService(CONSUMER_THREAD_NAME);
   }

   /**
    * On the first call both tasks are null, so neither check fires and the existing executors are
    * used as they are.
    */
   public void start()
   {
      // An executor that was given a task and has not terminated yet is still running it
      if (_realtimeClientProducer != null && !_producerExecutor.isTerminated())
      {
         throw new IllegalStateException("The RealtimeClient producer is already started");
      }

      if (_realtimeClientConsumer != null && !_consumerExecutor.isTerminated())
      {
         throw new IllegalStateException("The RealtimeClient consumer is already started");
      }

      // A stop shuts the executors down for good, so a start after it needs new ones.
      if (_producerExecutor.isShutdown())
      {
         _producerExecutor = _realtimeClientServiceExecutorFactory.createExecutorService(PRODUCER_THREAD_NAME);
         _consumerExecutor = _realtimeClientServiceExecutorFactory.createExecutorService(CONSUMER_THREAD_NAME);
      }

      // A new buffer on every start means a restarted pair never sees slots from an earlier run,
      // and passing the same instance to both is what links producer and consumer.
      RingBuffer<RealtimeClientMessage> messageRingBuffer = _realtimeClientMessageRingBufferFactory.createRealtimeClientMessageRingBuffer();
      _realtimeClientProducer = _realtimeClientProducerFactory.createRealtimeClientProducer(messageRingBuffer);
      _realtimeClientConsumer = _realtimeClientConsumerFactory.createRealtimeClientConsumer(messageRingBuffer);

      _producerExecutor.submit(_realtimeClientProducer);
      _consumerExecutor.submit(_realtimeClientConsumer);
   }

   public void stop(int timeoutMs)
   {
      // A second stop after a completed one fails here, because both executors are already
      // terminated.
      if (_producerExecutor.isTerminated())
      {
         throw new IllegalStateException("The RealtimeClient producer is already stopped");
      }

      if (_consumerExecutor.isTerminated())
      {
         throw new IllegalStateException("The RealtimeClient consumer is already stopped");
      }

      // The stop flags are set first, then shutdownNow interrupts each running task and rejects
      // any further submissions.
      _realtimeClientProducer.stop();
      _realtimeClientConsumer.stop();
      _producerExecutor.shutdownNow();
      _consumerExecutor.shutdownNow();

      try
      {
         // Each wait is bounded on its own, so the call can block for up to twice timeoutMs, for
         // example 1000 ms when timeoutMs is 500.
         _producerExecutor.awaitTermination(timeoutMs, TimeUnit.MILLISECONDS);
         _consumerExecutor.awaitTermination(timeoutMs, TimeUnit.MILLISECONDS);
      }
      catch (InterruptedException e)
      {
         // Restores the interrupt flag so callers still see it; if the producer wait is
         // interrupted, the consumer wait is skipped.
         Thread.currentThread().interrupt();
         LOGGER.warning("Interrupted while waiting for producer/consumer to shutdown gracefully");
      }
   }
}
