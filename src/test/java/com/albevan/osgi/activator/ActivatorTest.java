/*
 * Tests the OSGi Activator end to end. Each test starts a fresh embedded Felix framework, and
 * where needed binds a ServerSocket on localhost:30003 that accepts the client's connection and
 * writes hand-built packets. Tests find the registered RealtimeClient through
 * RealtimeClientProvider, or register listeners through RealtimeClientListenerRegistrationService.
 * Because the client reads on its own threads, tests poll with waitFor until the streamed state
 * appears. sendPacket sets the controller timer to the same base as the joint positions, so
 * waitForControllerTimer can tell when a given packet has been consumed.
 */
package com.albevan.osgi.activator;

import com.albevan.ur.realtime.api.ProgramState;
import com.albevan.ur.realtime.api.RealtimeClient;
import com.albevan.ur.realtime.api.RealtimeClientException;
import com.albevan.ur.realtime.api.RealtimeClientListener;
import com.albevan.ur.realtime.api.RobotMode;
import com.albevan.ur.realtime.api.SafetyMode;
import com.albevan.ur.realtime.utils.RealtimeClientListenerRegistrationService;
import com.albevan.ur.realtime.utils.RealtimeClientProvider;

import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.felix.framework.Felix;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs the Activator on an embedded Felix framework, with a ServerSocket on the realtime port
 * playing the robot controller.
 */
public class ActivatorTest {
    /**
     * Byte size of every packet, also written as its leading int; the highest field sendPacket
     * writes, at 1052, ends exactly at byte 1060.
     */
    private static final int PACKET_LENGTH = 1060;

    private Felix _felix;
    private BundleContext _context;
    private Activator _activator;
    private ServerSocket _robot;
    private Socket _connection;

    @Before
    public void startFramework() throws Exception {
        Map<String, String> config = new HashMap<String, String>();
        config.put(Constants.FRAMEWORK_STORAGE, "target/felix-test-cache");
        // The storage directory is wiped on first init, so bundle state left by an earlier run
        // does not leak into these tests.
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        _felix = new Felix(config);
        _felix.start();
        _context = _felix.getBundleContext();
        // Created but not started: each test calls start itself, so it can decide whether the
        // robot socket is open first.
        _activator = new Activator();
    }

    @After
    public void stopFramework() throws Exception {
        // The registration test sets _activator to null, so stop is skipped for an activator that
        // was never started.
        if (_activator != null) {
            _activator.stop(_context);
        }
        // _robot stays null in tests that never call openRobot.
        if (_robot != null) {
            _robot.close();
        }
        _felix.stop();
        // Waits up to 5 s for the framework to finish stopping before the next test builds a new
        // one on the same storage.
        _felix.waitForStop(5000);
    }

    @Test
    public void startRegistersAClientThatReadsTheStreamedState() throws Exception {
        openRobot();
        _activator.start(_context);
        final RealtimeClient client = new RealtimeClientProvider(_context).get();
        assertNotNull(client);
        // Calls every public RealtimeClient method with no arguments. Each must throw
        // RealtimeClientException, which reflection wraps in InvocationTargetException, while no
        // packet has arrived. This only works while every interface method is a no-argument
        // getter.
        for (Method getter : RealtimeClient.class.getMethods()) {
            try {
                getter.invoke(client);
                fail(getter.getName() + " answered before any packet");
            } catch (InvocationTargetException expected) {
                assertTrue(expected.getCause() instanceof RealtimeClientException);
            }
        }

        // Codes 7, 1 and 2 map to RUNNING, NORMAL and PLAYING. Base 10 makes the controller timer
        // 10 and the joints 10 to 15.
        sendPacket(acceptRobotConnection(), 7, 1, 2, 10);
        waitForControllerTimer(client, 10);
        assertEquals(RobotMode.ROBOT_MODE_RUNNING, client.getRobotMode());
        assertEquals(SafetyMode.SAFETY_MODE_NORMAL, client.getSafetyMode());
        assertEquals(ProgramState.PROGRAM_STATE_PLAYING, client.getProgramState());
        List<Double> positions = new ArrayList<Double>();
        for (Double position : client.getActualJointPositions()) {
            positions.add(position);
        }
        assertEquals(Arrays.asList(10.0, 11.0, 12.0, 13.0, 14.0, 15.0), positions);
    }

    @Test
    public void producerConnectsAgainAfterARefusalADroppedAndASilentConnection() throws Exception {
        // The activator starts before the robot socket is bound, so its first connection attempts
        // meet a closed port.
        _activator.start(_context);
        final RealtimeClient client = new RealtimeClientProvider(_context).get();
        // The sleep gives the producer time to fail against the closed port before the robot
        // opens.
        Thread.sleep(300);
        openRobot();
        sendPacket(acceptRobotConnection(), 7, 1, 2, 10);
        waitForControllerTimer(client, 10);

        // Dropping the connection must make the producer connect again. Timer 20 proves the packet
        // from the new connection was read.
        _connection.close();
        sendPacket(acceptRobotConnection(), 7, 1, 2, 20);
        waitForControllerTimer(client, 20);

        // The producer closes the connection that went silent before it connects again.
        Socket silent = _connection;
        // The second connection stays open but silent; the accept here only succeeds if the
        // producer opens a third connection.
        sendPacket(acceptRobotConnection(), 7, 1, 2, 30);
        waitForControllerTimer(client, 30);
        // The timeout turns a still-open socket into a SocketTimeoutException instead of a hang. A
        // read of -1 shows the producer closed its end.
        silent.setSoTimeout(1000);
        assertEquals(-1, silent.getInputStream().read());
    }

    @Test
    public void listenersHearOnlyChangesAndAThrowingOneStopsNoOther() throws Exception {
        openRobot();
        _activator.start(_context);
        RealtimeClientListenerRegistrationService registration = new RealtimeClientListenerRegistrationService(_context);
        // Registered first; it records each event and then throws, so the second listener is only
        // reached if the failure is contained.
        RecordingListener throwing = new RecordingListener(true);
        final RecordingListener recording = new RecordingListener(false);
        registration.addListener(throwing);
        registration.addListener(recording);

        OutputStream robot = acceptRobotConnection();
        // The first packet gives three events, in robot, program, safety order. The identical
        // repeat gives none. Robot code 5 gives ROBOT_MODE_IDLE, and safety code 3 gives
        // SAFETY_MODE_PROTECTIVE_STOP: five events in all.
        sendPacket(robot, 7, 1, 2, 0);
        sendPacket(robot, 7, 1, 2, 0);
        sendPacket(robot, 5, 1, 2, 0);
        sendPacket(robot, 5, 3, 2, 0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return recording._events.size() == 5;
            }
        });
        List<String> expected = Arrays.asList("ROBOT_MODE_RUNNING", "PROGRAM_STATE_PLAYING", "SAFETY_MODE_NORMAL",
                "ROBOT_MODE_IDLE", "SAFETY_MODE_PROTECTIVE_STOP");
        assertEquals(expected, recording._events);
        // The throwing listener also received all five events, so its own exceptions did not cut
        // off its later notifications.
        assertEquals(expected, throwing._events);
    }

    @Test
    public void registrationServiceRegistersAndUnregistersListeners() throws Exception {
        // Cleared so stopFramework does not stop an activator this test never starts; the
        // registration service needs only the framework context.
        _activator = null;
        RealtimeClientListenerRegistrationService registration = new RealtimeClientListenerRegistrationService(_context);
        RecordingListener first = new RecordingListener(false);
        RecordingListener second = new RecordingListener(false);
        try {
            registration.addListener(null);
            fail("null listener accepted");
        } catch (NullPointerException expected) {
        }

        registration.addListener(first);
        // Removing a listener that was never added leaves the registered one in place.
        registration.removeListener(second);
        assertEquals(1, listenerServiceCount());
        registration.removeListener(first);
        assertEquals(0, listenerServiceCount());

        registration.addListener(first);
        registration.addListener(second);
        assertEquals(2, listenerServiceCount());
        registration.removeAllListeners();
        assertEquals(0, listenerServiceCount());
    }

    @Test
    public void stopUnregistersTheClientEndsTheThreadsAndAllowsAnotherStart() throws Exception {
        // Created before start: get returns a client after start and null after stop, so it looks
        // the service up on each call.
        RealtimeClientProvider provider = new RealtimeClientProvider(_context);
        _activator.start(_context);
        assertNotNull(provider.get());
        _activator.stop(_context);
        assertNull(provider.get());
        // Passes once no live thread has a name starting with "RealtimeClient", meaning stop ended
        // the client's threads.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    if (thread.getName().startsWith("RealtimeClient")) {
                        return false;
                    }
                }
                return true;
            }
        });

        // A new Activator on the same context must register a client again.
        _activator = new Activator();
        _activator.start(_context);
        assertNotNull(provider.get());
    }

    private void openRobot() throws Exception {
        _robot = new ServerSocket();
        // Set before bind so port 30003 can be bound again right after the previous test closed
        // its socket.
        _robot.setReuseAddress(true);
        _robot.bind(new InetSocketAddress(InetAddress.getByName("localhost"), 30003));
    }

    private OutputStream acceptRobotConnection() throws Exception {
        // A producer that never connects fails the test with SocketTimeoutException after 10 s
        // instead of blocking it.
        _robot.setSoTimeout(10000);
        // Kept in _connection so tests can close it or hold it as the silent connection.
        _connection = _robot.accept();
        return _connection.getOutputStream();
    }

    private int listenerServiceCount() throws Exception {
        // Counts RealtimeClientListener services in the framework registry; the null filter
        // matches all of them.
        return _context.getServiceReferences(RealtimeClientListener.class, null).size();
    }

    /**
     * Writes one packet: the length, the modes at their offsets and actual joint positions and
     * controller timer counting from base.
     */
    private static void sendPacket(OutputStream robot, double robotMode, double safetyMode, double programState, double base) throws Exception {
        ByteBuffer packet = ByteBuffer.allocate(PACKET_LENGTH);
        packet.putInt(0, PACKET_LENGTH);
        packet.putDouble(756, robotMode);
        packet.putDouble(812, safetyMode);
        packet.putDouble(1052, programState);
        // The controller timer gets the same base as the joint positions. This lets
        // waitForControllerTimer recognise this packet.
        packet.putDouble(740, base);
        for (int i = 0; i < 6; i++) {
            // Six big-endian doubles at 252 through 292 hold base, base+1, up to base+5. All
            // unwritten bytes stay zero.
            packet.putDouble(252 + 8 * i, base + i);
        }
        robot.write(packet.array());
        robot.flush();
    }

    private static void waitForControllerTimer(final RealtimeClient client, final double value) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                try {
                    // Exact comparison holds because the double is written and read back
                    // unchanged.
                    return client.getControllerTimer() == value;
                } catch (RealtimeClientException noMessageYet) {
                    return false;
                }
            }
        });
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Checks every 20 ms. After 10 s, fail throws an AssertionError, which ends the loop and
        // the test.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("condition not met within 10 s");
            }
            Thread.sleep(20);
        }
    }

    private static class RecordingListener implements RealtimeClientListener {
        /**
         * Written on the client's notifying thread and read by the test thread, hence a concurrent
         * list.
         */
        private final List<String> _events = new CopyOnWriteArrayList<String>();
        private final boolean _throws;

        RecordingListener(boolean throwsAfterRecording) {
            _throws = throwsAfterRecording;
        }

        public void robotModeChanged(RobotMode robotMode) {
            record(robotMode.name());
        }

        public void safetyModeChanged(SafetyMode safetyMode) {
            record(safetyMode.name());
        }

        public void programStateChanged(ProgramState programState) {
            record(programState.name());
        }

        private void record(String event) {
            _events.add(event);
            // Throws only after adding, so the event is recorded even though the listener fails.
            if (_throws) {
                throw new IllegalStateException("listener failure");
            }
        }
    }
}
