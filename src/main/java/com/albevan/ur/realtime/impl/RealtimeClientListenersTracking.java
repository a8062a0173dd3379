/*
 * Keeps a live list of RealtimeClientListener services by subclassing a ServiceTracker that adds
 * or removes each listener as the service appears or goes away. The consumer reads this list
 * through getListeners. startTracking must run before listeners are collected, and stopTracking
 * empties the list.
 */
package com.albevan.ur.realtime.impl;

import com.albevan.ur.realtime.api.RealtimeClientListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

public class RealtimeClientListenersTracking implements RealtimeClientListeners {
    private final ServiceTracker<RealtimeClientListener, RealtimeClientListener> _listenersTracker;
    /**
     * CopyOnWriteArrayList lets the consumer thread iterate while tracker callbacks add or remove
     * listeners without a ConcurrentModificationException. Each iteration sees a snapshot.
     */
    private final List<RealtimeClientListener> _realtimeClientListenerList = new CopyOnWriteArrayList<RealtimeClientListener>();

    public RealtimeClientListenersTracking(BundleContext bundleContext) {
        _listenersTracker = buildServiceTracker(bundleContext);
    }

    @Override
    public List<RealtimeClientListener> getListeners() {
        return _realtimeClientListenerList;
    }

    public void startTracking() {
        // Clearing first means a second startTracking after stopTracking does not leave duplicate
        // listeners from the earlier run.
        _realtimeClientListenerList.clear();
        // Opening the tracker calls addingService for every already registered listener
        _listenersTracker.open();
    }

    public void stopTracking() {
        // Closing the tracker fires removedService for the tracked listeners; the clear afterwards
        // drops any entry still left.
        _listenersTracker.close();
        _realtimeClientListenerList.clear();
    }

    private ServiceTracker<RealtimeClientListener, RealtimeClientListener> buildServiceTracker(BundleContext bundleContext) {
        return new ServiceTracker<RealtimeClientListener, RealtimeClientListener>(bundleContext, RealtimeClientListener.class, null) {
            @Override
            public RealtimeClientListener addingService(ServiceReference<RealtimeClientListener> reference) {
                // super.addingService obtains the service object from the bundle context; this
                // same object is added to the list and returned to the tracker.
                RealtimeClientListener realtimeClientListener = super.addingService(reference);
                _realtimeClientListenerList.add(realtimeClientListener);
                return realtimeClientListener;
            }

            @Override
            public void removedService(ServiceReference<RealtimeClientListener> reference, RealtimeClientListener realtimeClientListener) {
                super.removedService(reference, realtimeClientListener);
                _realtimeClientListenerList.remove(realtimeClientListener);
            }
        };
    }
}
