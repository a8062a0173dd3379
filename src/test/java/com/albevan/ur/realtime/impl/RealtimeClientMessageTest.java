/*
 * Tests RealtimeClientMessage over a 4096-byte ByteBuffer it shares. Doubles are written straight
 * into the buffer at byte offsets and read back through the getters. This checks the field
 * offsets, the mapping of mode codes to enums, and that vectors are live views.
 */
package com.albevan.ur.realtime.impl;

import com.albevan.ur.realtime.api.ProgramState;
import com.albevan.ur.realtime.api.RobotMode;
import com.albevan.ur.realtime.api.SafetyMode;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class RealtimeClientMessageTest {
    private final ByteBuffer _buffer = ByteBuffer.allocate(4096);
    /**
     * Built over _buffer itself, so writes made after construction are seen by the getters.
     */
    private final RealtimeClientMessage _message = new RealtimeClientMessage(_buffer);

    @Test
    public void everyGetterReadsItsOwnOffset() throws Exception {
        // Each double slot holds its own byte offset.
        for (int offset = 4; offset <= 1052; offset += 8) {
            // Slots run from 4 to 1052 in steps of 8, so any getter reading the wrong offset
            // returns a visibly wrong number.
            _buffer.putDouble(offset, offset);
        }
        Object[][] vectors = {{"TargetJointPositions", 12}, {"TargetJointVelocities", 60}, {"TargetJointAccelerations", 108},
                {"TargetJointCurrents", 156}, {"TargetJointMoments", 204}, {"ActualJointPositions", 252},
                {"ActualJointVelocities", 300}, {"ActualJointCurrents", 348}, {"ActualControlCurrents", 396},
                {"ActualTcpPose", 444}, {"ActualTcpSpeed", 492}, {"ActualTcpForce", 540}, {"TargetTcpPose", 588},
                {"TargetTcpSpeed", 636}, {"MotorTemperature", 692}, {"JointModes", 764}, {"ActualJointVoltage", 996}};
        for (Object[] vector : vectors) {
            // A vector must hold six values from its first offset; for ActualJointPositions that
            // is 252, 260, up to 292.
            double first = (Integer) vector[1];
            assertEquals((String) vector[0], Arrays.asList(first, first + 8, first + 16, first + 24, first + 32, first + 40),
                    RealtimeClientMessage.class.getMethod("get" + vector[0]).invoke(_message));
        }
        assertEquals(Arrays.asList(868.0, 876.0, 884.0), _message.getToolAcceleration());
        Object[][] scalars = {{"DigitalInputs", 684}, {"ControllerTimer", 740}, {"SpeedScaling", 940}, {"LinearMomentum", 948},
                {"MainBoardVoltage", 972}, {"RobotVoltage", 980}, {"RobotCurrent", 988}, {"DigitalOutputs", 1044}};
        for (Object[] scalar : scalars) {
            assertEquals((String) scalar[0], (double) (Integer) scalar[1],
                    RealtimeClientMessage.class.getMethod("get" + scalar[0]).invoke(_message));
        }
    }

    @Test
    public void modeCodesMapToTheirEnumsAndOthersToUnknown() {
        for (int code = 0; code <= 8; code++) {
            _buffer.putDouble(756, code);
            assertEquals(RobotMode.values()[code], _message.getRobotMode());
        }
        // Safety codes start at 1, so code c maps to the enum at index c-1.
        for (int code = 1; code <= 9; code++) {
            _buffer.putDouble(812, code);
            assertEquals(SafetyMode.values()[code - 1], _message.getSafetyMode());
        }
        // Codes 3 and 4 are swapped relative to enum order: 1, 2, 4 and 3 map to indexes 0 to 3.
        double[] programCodes = {1, 2, 4, 3};
        for (int i = 0; i < programCodes.length; i++) {
            _buffer.putDouble(1052, programCodes[i]);
            assertEquals(ProgramState.values()[i], _message.getProgramState());
        }
        // 9 is past the robot codes and 0 is below the safety codes, so both fall back to UNKNOWN.
        _buffer.putDouble(756, 9);
        _buffer.putDouble(812, 0);
        assertEquals(RobotMode.ROBOT_MODE_UNKNOWN, _message.getRobotMode());
        assertEquals(SafetyMode.SAFETY_MODE_UNKNOWN, _message.getSafetyMode());
    }

    @Test
    public void vectorsFollowTheBytesWhileAnIteratorKeepsItsCopy() {
        ByteBufferDoubleList positions = _message.getActualJointPositions();
        _buffer.putDouble(252, 1.5);
        Iterator<Double> iterator = positions.iterator();
        _buffer.putDouble(252, 2.5);

        assertEquals(Double.valueOf(2.5), positions.get(0));
        // The iterator still returns 1.5, the value from when iterator() was called, while get(0)
        // follows the buffer to 2.5.
        assertEquals(Double.valueOf(1.5), iterator.next());
        for (int i = 1; i < 6; i++) {
            iterator.next();
        }
        // Past the sixth value, next returns null rather than throwing.
        assertNull(iterator.next());
    }
}
