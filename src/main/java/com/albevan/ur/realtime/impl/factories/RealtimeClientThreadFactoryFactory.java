package com.albevan.ur.realtime.impl.factories;

import java.util.concurrent.ThreadFactory;

public class RealtimeClientThreadFactoryFactory
{
   public ThreadFactory createThreadFactory(final String threadName)
   {
      return new ThreadFactory()
      {
         @Override
         public Thread newThread(Runnable runnable)
         {
            // Every thread gets this exact name, not numbered or formatted.
            return new Thread(runnable, threadName);
         }
      };
   }
}
