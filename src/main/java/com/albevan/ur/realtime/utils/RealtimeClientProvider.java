/*
 * Tracks RealtimeClient services in the OSGi registry from construction until stop. get returns
 * one tracked service, or null when none is registered or after the tracker is closed.
 */
package com.albevan.ur.realtime.utils;

import com.albevan.ur.realtime.api.RealtimeClient;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

public class RealtimeClientProvider
{
   private final BundleContext _context;
   private final ServiceTracker<RealtimeClient, RealtimeClient> _serviceTracker;

   public RealtimeClientProvider(BundleContext context)
   {
      _context = context;
      // With a null customizer, the tracked objects are the service objects themselves.
      _serviceTracker = new ServiceTracker<RealtimeClient, RealtimeClient>(_context, RealtimeClient.class, null);
      _serviceTracker.open();
   }

   public RealtimeClient get()
   {
      return _serviceTracker.getService();
   }

   public void stop()
   {
      _serviceTracker.close();
   }
}
