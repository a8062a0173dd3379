/*
 * Creates single-thread executors whose worker thread carries the given name, through a thread
 * factory built per call. Tasks submitted to one executor run one after another, in submission
 * order, on that thread.
 */
package com.albevan.ur.realtime.impl.factories;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RealtimeClientServiceExecutorFactory
{
   private RealtimeClientThreadFactoryFactory _realtimeClientThreadFactoryFactory;

   public RealtimeClientServiceExecutorFactory(RealtimeClientThreadFactoryFactory realtimeClientThreadFactoryFactory)
   {
      _realtimeClientThreadFactoryFactory = realtimeClientThreadFactoryFactory;
   }

   public ExecutorService createExecutorService(String threadName)
   {
      return Executors.newSingleThreadExecutor(_realtimeClientThreadFactoryFactory.createThreadFactory(threadName));
   }
}
