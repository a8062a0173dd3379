/*
 * Checks that one UrRealtimeClientService built from real factories can be started, stopped, and
 * started and stopped again. The test passes if no call throws. The default SocketFactory is used,
 * so the producer really tries to connect, and no robot needs to be listening for the test to
 * pass.
 */
package com.albevan.ur.realtime.impl;

import com.albevan.ur.realtime.api.RealtimeClientListener;
import com.albevan.ur.realtime.impl.factories.RealtimeClientConsumerFactory;
import com.albevan.ur.realtime.impl.factories.RealtimeClientMessageRingBufferFactory;
import com.albevan.ur.realtime.impl.factories.RealtimeClientProducerFactory;
import com.albevan.ur.realtime.impl.factories.RealtimeClientProducerInputStreamFactory;
import com.albevan.ur.realtime.impl.factories.RealtimeClientServiceExecutorFactory;
import com.albevan.ur.realtime.impl.factories.RealtimeClientThreadFactoryFactory;

import java.util.Collections;
import java.util.List;

import javax.net.SocketFactory;

import org.junit.Test;

public class UrRealtimeClientServiceTest {
    @Test
    public void theSameServiceStartsAgainAfterAStop() {
        // Supplies no listeners, so the consumer has nobody to notify.
        RealtimeClientListeners noListeners = new RealtimeClientListeners() {
            public List<RealtimeClientListener> getListeners() {
                return Collections.emptyList();
            }
        };
        UrRealtimeClientService service = new UrRealtimeClientService(
                new RealtimeClientMessageRingBufferFactory(new UrRealtimeClientConfig()),
                new RealtimeClientProducerFactory(SocketFactory.getDefault(), new RealtimeClientProducerInputStreamFactory()),
                new RealtimeClientConsumerFactory(new UrRealtimeClient(), noListeners),
                new RealtimeClientServiceExecutorFactory(new RealtimeClientThreadFactoryFactory()));
        service.start();
        service.stop(5000);
        // Same service instance again, so state left by the first run must not block a second
        // start.
        service.start();
        service.stop(5000);
    }
}
