/*
 * Registers listener objects as OSGi services under RealtimeClientListener and keeps each
 * registration in a map so it can later be unregistered. addListener first drops any earlier
 * registration for the same listener, removeListener unregisters only when the map holds an entry,
 * and removeAllListeners unregisters and drops every entry. Map lookups go by the listener's
 * equals and hashCode.
 */
package com.albevan.ur.realtime.utils;

import com.albevan.ur.realtime.api.RealtimeClientListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class RealtimeClientListenerRegistrationService
{
   private final Map<RealtimeClientListener, ServiceRegistration> _registeredListeners;
   private final BundleContext _context;

   public RealtimeClientListenerRegistrationService(BundleContext context)
   {
      this(new HashMap<RealtimeClientListener, ServiceRegistration>(), context);
   }

   /**
    * Lets code in the same package supply the backing map.
    */
   RealtimeClientListenerRegistrationService(HashMap<RealtimeClientListener, ServiceRegistration> map, BundleContext context)
   {
      _context = context;
      _registeredListeners = map;
   }

   public void addListener(RealtimeClientListener listener)
   {
      checkNotNull(listener);
      // Adding a listener again replaces its earlier registration.
      removeListener(listener);
      // Passing null properties registers the listener with no extra service properties.
      ServiceRegistration serviceRegistration = _context.registerService(RealtimeClientListener.class, listener, null);
      _registeredListeners.put(listener, serviceRegistration);
   }

   public void removeListener(RealtimeClientListener listener)
   {
      checkNotNull(listener);
      // For a listener that was never added, remove returns null, so the call does nothing.
      ServiceRegistration serviceRegistration = _registeredListeners.remove(listener);

      if (serviceRegistration != null)
      {
         serviceRegistration.unregister();
      }
   }

   public void removeAllListeners()
   {
      // Removing through the iterator avoids the ConcurrentModificationException that removing
      // through the map while iterating would raise.
      Iterator<Map.Entry<RealtimeClientListener, ServiceRegistration>> iterator = _registeredListeners.entrySet().iterator();
      while(iterator.hasNext())
      {
         Map.Entry<RealtimeClientListener, ServiceRegistration> entry = iterator.next();
         entry.getValue().unregister();
         iterator.remove();
      }
   }

   private void checkNotNull(RealtimeClientListener listener)
   {
      if(listener == null)
      {
         throw new NullPointerException("Listener cannot be null");
      }
   }
}
