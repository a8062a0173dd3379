/*
 * Runnable that drains a ring buffer of realtime messages. For each message taken, it stores the
 * message in the shared UrRealtimeClient, notifies listeners of mode or state changes, then counts
 * the message. Change detection compares each message against the robot mode, program state and
 * safety mode of the previous message, which this consumer keeps in its own fields. The loop ends
 * when stop clears the flag or the thread is interrupted while waiting in take.
 */
package com.albevan.ur.realtime.impl;

import com.albevan.ur.realtime.api.ProgramState;
import com.albevan.ur.realtime.api.RealtimeClientListener;
import com.albevan.ur.realtime.api.RobotMode;
import com.albevan.ur.realtime.api.SafetyMode;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RealtimeClientConsumer implements Runnable {
    private static final Logger LOGGER = Logger.getLogger(RealtimeClientConsumer.class.getName());

    private final AtomicBoolean _keepRunning;
    private final AtomicInteger _messageCount;

    private final UrRealtimeClient _urRealtimeClient;
    private final RingBuffer<RealtimeClientMessage> _messageRingBuffer;
    private final RealtimeClientListeners _realtimeClientListeners;
    /**
     * The three _last fields start at UNKNOWN, so the first message reporting a known value
     * notifies listeners, while a first message that is itself UNKNOWN does not.
     */
    private RobotMode _lastRobotMode = RobotMode.ROBOT_MODE_UNKNOWN;
    private ProgramState _lastProgramState = ProgramState.PROGRAM_STATE_UNKNOWN;
    private SafetyMode _lastSafetyMode = SafetyMode.SAFETY_MODE_UNKNOWN;

    public RealtimeClientConsumer(UrRealtimeClient urRealtimeClient, RingBuffer<RealtimeClientMessage> messageRingBuffer, RealtimeClientListeners realtimeClientListeners) {
        _urRealtimeClient = urRealtimeClient;
        _messageRingBuffer = messageRingBuffer;
        _realtimeClientListeners = realtimeClientListeners;
        _keepRunning = new AtomicBoolean(true);
        _messageCount = new AtomicInteger(0);
    }

    @Override
    public void run() {
        while (_keepRunning.get()) {
            try {
                // take waits for a message. Because stop only clears the flag, a thread waiting
                // here leaves the loop only on the next message or on an interrupt.
                RealtimeClientMessage realtimeClientMessage = _messageRingBuffer.take();
                // The client is updated before listeners are called, so a listener that queries
                // the client during a callback sees the values of this message.
                _urRealtimeClient.setRealtimeClientMessage(realtimeClientMessage);
                notifyListeners(realtimeClientMessage);
                _messageCount.incrementAndGet();
            } catch (InterruptedException e) {
                // An interrupt is treated as a stop request; the loop exits on its next check.
                _keepRunning.set(false);
            }
        }
    }

    int getMessageCount() {
        return _messageCount.get();
    }

    void stop() {
        _keepRunning.set(false);
    }

    private void notifyListeners(RealtimeClientMessage realtimeClientMessage) {
        RobotMode newRobotMode = realtimeClientMessage.getRobotMode();
        ProgramState newProgramState = realtimeClientMessage.getProgramState();
        SafetyMode newSafetyMode = realtimeClientMessage.getSafetyMode();

        // Listeners are notified in list order, each receiving robot mode, then program state,
        // then safety mode.
        for (RealtimeClientListener listener : _realtimeClientListeners.getListeners()) {
            notifyListenerIfRobotModeChanged(newRobotMode, listener);
            notifyListenerIfProgramStateChanged(newProgramState, listener);
            notifyListenerIfSafetyModeChanged(newSafetyMode, listener);
        }

        // The previous values are replaced only after the loop, so every listener is compared
        // against the same baseline. For example, with RUNNING before and IDLE now, each of two
        // listeners gets robotModeChanged(IDLE).
        _lastRobotMode = newRobotMode;
        _lastProgramState = newProgramState;
        _lastSafetyMode = newSafetyMode;
    }

    private void notifyListenerIfSafetyModeChanged(SafetyMode newSafetyMode, RealtimeClientListener listener) {
        if (_lastSafetyMode != newSafetyMode) {
            try {
                listener.safetyModeChanged(newSafetyMode);
            } catch (RuntimeException runtimeException) {
                LOGGER.log(Level.SEVERE, "safetyModeChanged : " + runtimeException.getMessage(), runtimeException);
            }
        }
    }

    private void notifyListenerIfProgramStateChanged(ProgramState newProgramState, RealtimeClientListener listener) {
        if (_lastProgramState != newProgramState) {
            try {
                listener.programStateChanged(newProgramState);
            } catch (RuntimeException runtimeException) {
                LOGGER.log(Level.SEVERE, "programStateChanged : " + runtimeException.getMessage(), runtimeException);
            }
        }
    }

    private void notifyListenerIfRobotModeChanged(RobotMode newRobotMode, RealtimeClientListener listener) {
        if (_lastRobotMode != newRobotMode) {
            try {
                listener.robotModeChanged(newRobotMode);
            } catch (RuntimeException runtimeException) {
                LOGGER.log(Level.SEVERE, "robotModeChanged : " + runtimeException.getMessage(), runtimeException);
            }
        }
    }
}
