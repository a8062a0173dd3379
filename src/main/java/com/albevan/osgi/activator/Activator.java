/*
 * Wires the realtime client into an OSGi bundle. start opens a tracker for RealtimeClientListener
 * services, builds a UrRealtimeClientService from a chain of factories and starts it; stop takes
 * these down in the opposite order. The one UrRealtimeClient instance goes both to the consumer
 * factory and into the service registry as a RealtimeClient, so other bundles read whatever the
 * service writes into it. The tracker must exist before the service is built, because the consumer
 * factory takes the tracking object as its listener source. stop uses all three fields without
 * null checks, so it relies on start having completed.
 */
package com.albevan.osgi.activator;

import com.albevan.ur.realtime.api.RealtimeClient;
import com.albevan.ur.realtime.impl.RealtimeClientListenersTracking;
import com.albevan.ur.realtime.impl.UrRealtimeClient;
import com.albevan.ur.realtime.impl.UrRealtimeClientConfig;
import com.albevan.ur.realtime.impl.UrRealtimeClientService;
import com.albevan.ur.realtime.impl.factories.RealtimeClientConsumerFactory;
import com.albevan.ur.realtime.impl.factories.RealtimeClientMessageRingBufferFactory;
import com.albevan.ur.realtime.impl.factories.RealtimeClientProducerFactory;
import com.albevan.ur.realtime.impl.factories.RealtimeClientProducerInputStreamFactory;
import com.albevan.ur.realtime.impl.factories.RealtimeClientServiceExecutorFactory;
import com.albevan.ur.realtime.impl.factories.RealtimeClientThreadFactoryFactory;

import javax.net.SocketFactory;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {
    private static final int STOP_TIMEOUT_MS = 10000;

    private UrRealtimeClientService _urRealtimeClientService;
    private RealtimeClientListenersTracking _realtimeClientListenersTracking;
    private ServiceRegistration _serviceRegistration;

    public void start(BundleContext context) {
        // Must run before createRealtimeClientService; otherwise the consumer factory would be
        // given a null _realtimeClientListenersTracking.
        createAndOpenListenersTracker(context);
        _urRealtimeClientService = createRealtimeClientService(context);
        _urRealtimeClientService.start();
    }

    public void stop(BundleContext context) {
        // Unregistering first withdraws the RealtimeClient from other bundles before the service
        // that feeds it stops. Tracking closes last, so listeners stay reachable while the service
        // winds down.
        _serviceRegistration.unregister();
        _urRealtimeClientService.stop(STOP_TIMEOUT_MS);
        _realtimeClientListenersTracking.stopTracking();
    }

    private void createAndOpenListenersTracker(BundleContext context) {
        _realtimeClientListenersTracking = new RealtimeClientListenersTracking(context);
        _realtimeClientListenersTracking.startTracking();
    }

    private UrRealtimeClientService createRealtimeClientService(BundleContext context) {
        UrRealtimeClient realtimeClient = new UrRealtimeClient();
        RealtimeClientMessageRingBufferFactory messageRingBufferFactory = new RealtimeClientMessageRingBufferFactory(new UrRealtimeClientConfig());
        RealtimeClientProducerInputStreamFactory realtimeClientProducerInputStreamFactory = new RealtimeClientProducerInputStreamFactory();
        RealtimeClientProducerFactory producerFactory = new RealtimeClientProducerFactory(SocketFactory.getDefault(), realtimeClientProducerInputStreamFactory);
        // The consumer factory gets the same realtimeClient that is registered below, which ties
        // the consumer's updates to what service users see.
        RealtimeClientConsumerFactory consumerFactory = new RealtimeClientConsumerFactory(realtimeClient, _realtimeClientListenersTracking);
        RealtimeClientThreadFactoryFactory realtimeClientThreadFactoryFactory = new RealtimeClientThreadFactoryFactory();
        RealtimeClientServiceExecutorFactory realtimeClientServiceExecutorFactory = new RealtimeClientServiceExecutorFactory(realtimeClientThreadFactoryFactory);
        UrRealtimeClientService urRealtimeClientService = new UrRealtimeClientService(messageRingBufferFactory, producerFactory, consumerFactory, realtimeClientServiceExecutorFactory);
        // Registration happens before start() runs the service, so other bundles can look up the
        // client before any message has reached it.
        registerRealtimeClientAsAService(context, realtimeClient);
        return urRealtimeClientService;
    }

    private void registerRealtimeClientAsAService(BundleContext context, RealtimeClient realtimeClient) {
        // No service properties are attached; the registration is keyed only by the RealtimeClient
        // interface.
        _serviceRegistration = context.registerService(RealtimeClient.class, realtimeClient, null);
    }

}
