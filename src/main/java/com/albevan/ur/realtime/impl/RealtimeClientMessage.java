/*
 * Gives typed, offset-based read access to one fixed-layout binary realtime state message held in
 * a ByteBuffer. The constant offsets are chained, each one derived from the previous field's start
 * plus its size. The constructor uses them to cut one double view per multi-value field. The
 * scalar and mode getters read single doubles from the shared buffer at absolute positions, and
 * the mode getters map codes to enums. Because the views and the getters use the same bytes,
 * refilling the buffer changes what every accessor sees. The producer does this through getBuffer.
 */
package com.albevan.ur.realtime.impl;

import com.albevan.ur.realtime.api.ProgramState;
import com.albevan.ur.realtime.api.RobotMode;
import com.albevan.ur.realtime.api.SafetyMode;

import java.nio.ByteBuffer;

public class RealtimeClientMessage 
{
    private static final int DOUBLES_PER_POSE = 6;
    /**
     * Double.SIZE/Byte.SIZE is 64/8 = 8, so a six-value block (POSE_SIZE_BYTES) spans 8 * 6 = 48
     * bytes.
     */
    private static final int BYTES_PER_DOUBLE = Double.SIZE/Byte.SIZE;
    private static final int POSE_SIZE_BYTES = BYTES_PER_DOUBLE * DOUBLES_PER_POSE;
    
    /**
     * The message opens with a 4-byte int length at offset 0, followed by the time-delta double at
     * 4. The first six-value block therefore starts at 4 + 8 = 12.
     */
    private static final int INDEX_MESSAGE_LENGTH = 0;
    private static final int INDEX_TIME_DELTA = 4;
    private static final int INDEX_TARGET_JOINT_POSITIONS = INDEX_TIME_DELTA + BYTES_PER_DOUBLE;
    /**
     * Each block below starts 48 bytes after the previous one. Velocities land at 12 + 48 = 60,
     * accelerations at 108, and so on, up to the target TCP speed at 636.
     */
    private static final int INDEX_TARGET_JOINT_VELOCITIES = INDEX_TARGET_JOINT_POSITIONS + POSE_SIZE_BYTES;
    private static final int INDEX_TARGET_JOINT_ACCELERATIONS = INDEX_TARGET_JOINT_VELOCITIES + POSE_SIZE_BYTES;
    private static final int INDEX_TARGET_JOINT_CURRENTS = INDEX_TARGET_JOINT_ACCELERATIONS + POSE_SIZE_BYTES;
    private static final int INDEX_TARGET_JOINT_MOMENTS = INDEX_TARGET_JOINT_CURRENTS + POSE_SIZE_BYTES;
    private static final int INDEX_ACTUAL_JOINT_POSITIONS = INDEX_TARGET_JOINT_MOMENTS + POSE_SIZE_BYTES;
    private static final int INDEX_ACTUAL_JOINT_VELOCITIES = INDEX_ACTUAL_JOINT_POSITIONS + POSE_SIZE_BYTES;
    private static final int INDEX_ACTUAL_JOINT_CURRENTS = INDEX_ACTUAL_JOINT_VELOCITIES + POSE_SIZE_BYTES;
    private static final int INDEX_ACTUAL_CONTROL_CURRENTS = INDEX_ACTUAL_JOINT_CURRENTS + POSE_SIZE_BYTES;
    private static final int INDEX_ACTUAL_TCP_POSE = INDEX_ACTUAL_CONTROL_CURRENTS + POSE_SIZE_BYTES;
    private static final int INDEX_ACTUAL_TCP_SPEED = INDEX_ACTUAL_TCP_POSE + POSE_SIZE_BYTES;
    private static final int INDEX_ACTUAL_TCP_FORCE = INDEX_ACTUAL_TCP_SPEED + POSE_SIZE_BYTES;
    private static final int INDEX_TARGET_TCP_POSE = INDEX_ACTUAL_TCP_FORCE + POSE_SIZE_BYTES;
    private static final int INDEX_TARGET_TCP_SPEED = INDEX_TARGET_TCP_POSE + POSE_SIZE_BYTES;
    /**
     * The digital inputs are a single double at 636 + 48 = 684. This is why the motor temperature
     * block that follows starts only 8 bytes later, at 692.
     */
    private static final int INDEX_DIGITAL_INPUTS = INDEX_TARGET_TCP_SPEED + POSE_SIZE_BYTES;
    private static final int INDEX_MOTOR_TEMPERATURE = INDEX_DIGITAL_INPUTS + BYTES_PER_DOUBLE;
    private static final int INDEX_CONTROLLER_TIMER = INDEX_MOTOR_TEMPERATURE + POSE_SIZE_BYTES;
    private static final int INDEX_TEST_VALUE = INDEX_CONTROLLER_TIMER + BYTES_PER_DOUBLE;
    /**
     * The controller timer sits at 740 and the test value at 748, which puts the robot mode double
     * at 756 and the joint modes block at 764.
     */
    private static final int INDEX_ROBOT_MODE = INDEX_TEST_VALUE + BYTES_PER_DOUBLE;
    private static final int INDEX_JOINT_MODES = INDEX_ROBOT_MODE + BYTES_PER_DOUBLE;
    private static final int INDEX_SAFETY_MODE = INDEX_JOINT_MODES + POSE_SIZE_BYTES;
    /**
     * The first reserved gap starts at 820, after the safety mode at 812. It skips a whole 48-byte
     * block, so the tool acceleration starts at 868.
     */
    private static final int UR_RESERVED_1 = INDEX_SAFETY_MODE + BYTES_PER_DOUBLE;
    private static final int INDEX_TOOL_ACCELERATION = UR_RESERVED_1 + POSE_SIZE_BYTES;
    /**
     * The tool acceleration holds only 3 doubles (24 bytes), so the second reserved gap starts at
     * 892. That gap is another 48 bytes, which puts the speed scaling at 940.
     */
    private static final int UR_RESERVED_2 = INDEX_TOOL_ACCELERATION + 3*BYTES_PER_DOUBLE;
    private static final int INDEX_SPEED_SCALING = UR_RESERVED_2 + POSE_SIZE_BYTES;
    private static final int INDEX_LINEAR_MOMENTUM = INDEX_SPEED_SCALING + BYTES_PER_DOUBLE;
    /**
     * The third reserved gap starts at 956 and spans 2 doubles (16 bytes), so the main board
     * voltage sits at 972.
     */
    private static final int UR_RESERVED_3 = INDEX_LINEAR_MOMENTUM + BYTES_PER_DOUBLE;
    private static final int INDEX_MAIN_BOARD_VOLTAGE = UR_RESERVED_3 + 2*BYTES_PER_DOUBLE;
    private static final int INDEX_ROBOT_VOLTAGE = INDEX_MAIN_BOARD_VOLTAGE + BYTES_PER_DOUBLE;
    private static final int INDEX_ROBOT_CURRENT = INDEX_ROBOT_VOLTAGE + BYTES_PER_DOUBLE;
    private static final int INDEX_ACTUAL_JOINT_VOLTAGE = INDEX_ROBOT_CURRENT + BYTES_PER_DOUBLE;
    private static final int INDEX_DIGITAL_OUTPUTS = INDEX_ACTUAL_JOINT_VOLTAGE + POSE_SIZE_BYTES;
    /**
     * The program state at 1052 is the last field read. The buffer therefore needs at least 1060
     * bytes before getProgramState can read without the absolute getDouble throwing
     * IndexOutOfBoundsException.
     */
    private static final int INDEX_PROGRAM_STATE = INDEX_DIGITAL_OUTPUTS + BYTES_PER_DOUBLE;

    /**
     * This is the single buffer that all the double views and scalar getters read from. It is the
     * same object that getBuffer hands out for filling.
     */
    private final ByteBuffer _buffer;
    private final ByteBufferDoubleList _targetJointPositions;
    private final ByteBufferDoubleList _targetJointVelocities;
    private final ByteBufferDoubleList _targetJointAccelerations;
    private final ByteBufferDoubleList _targetJointCurrents;
    private final ByteBufferDoubleList _targetJointMoments;
    private final ByteBufferDoubleList _actualJointPositions;
    private final ByteBufferDoubleList _actualJointVelocities;
    private final ByteBufferDoubleList _actualJointCurrents;
    private final ByteBufferDoubleList _actualControlCurrents;
    private final ByteBufferDoubleList _actualTcpPose;
    private final ByteBufferDoubleList _motorTemperature;
    private final ByteBufferDoubleList _targetTcpSpeed;
    private final ByteBufferDoubleList _targetTcpPose;
    private final ByteBufferDoubleList _actualTcpForce;
    private final ByteBufferDoubleList _actualTcpSpeed;
    private final ByteBufferDoubleList _jointModes;
    private final ByteBufferDoubleList _toolAcceleration;
    private final ByteBufferDoubleList _actualJointVoltage;

    /**
     * Construction fails with IllegalArgumentException if the buffer is too short to hold every
     * sliced block. That happens through position or limit in createByteBufferDoubleList.
     * Construction also leaves the caller's buffer position moved to the last sliced offset, 996.
     */
    public RealtimeClientMessage(ByteBuffer byteBuffer) 
    {
        _buffer = byteBuffer;
        
        _targetJointPositions         = createByteBufferDoubleList(byteBuffer, INDEX_TARGET_JOINT_POSITIONS        , DOUBLES_PER_POSE);
        _targetJointVelocities        = createByteBufferDoubleList(byteBuffer, INDEX_TARGET_JOINT_VELOCITIES       , DOUBLES_PER_POSE);
        _targetJointAccelerations     = createByteBufferDoubleList(byteBuffer, INDEX_TARGET_JOINT_ACCELERATIONS    , DOUBLES_PER_POSE);
        _targetJointCurrents          = createByteBufferDoubleList(byteBuffer, INDEX_TARGET_JOINT_CURRENTS         , DOUBLES_PER_POSE);
        _targetJointMoments           = createByteBufferDoubleList(byteBuffer, INDEX_TARGET_JOINT_MOMENTS          , DOUBLES_PER_POSE);
        _actualJointPositions         = createByteBufferDoubleList(byteBuffer, INDEX_ACTUAL_JOINT_POSITIONS        , DOUBLES_PER_POSE);
        _actualJointVelocities        = createByteBufferDoubleList(byteBuffer, INDEX_ACTUAL_JOINT_VELOCITIES       , DOUBLES_PER_POSE);
        _actualJointCurrents          = createByteBufferDoubleList(byteBuffer, INDEX_ACTUAL_JOINT_CURRENTS         , DOUBLES_PER_POSE);
        _actualControlCurrents        = createByteBufferDoubleList(byteBuffer, INDEX_ACTUAL_CONTROL_CURRENTS       , DOUBLES_PER_POSE);
        _actualTcpPose                = createByteBufferDoubleList(byteBuffer, INDEX_ACTUAL_TCP_POSE               , DOUBLES_PER_POSE);
        _actualTcpSpeed               = createByteBufferDoubleList(byteBuffer, INDEX_ACTUAL_TCP_SPEED              , DOUBLES_PER_POSE);
        _actualTcpForce               = createByteBufferDoubleList(byteBuffer, INDEX_ACTUAL_TCP_FORCE              , DOUBLES_PER_POSE);
        _targetTcpPose                = createByteBufferDoubleList(byteBuffer, INDEX_TARGET_TCP_POSE               , DOUBLES_PER_POSE);
        _targetTcpSpeed               = createByteBufferDoubleList(byteBuffer, INDEX_TARGET_TCP_SPEED              , DOUBLES_PER_POSE);
        _motorTemperature             = createByteBufferDoubleList(byteBuffer, INDEX_MOTOR_TEMPERATURE             , DOUBLES_PER_POSE);
        _jointModes                   = createByteBufferDoubleList(byteBuffer, INDEX_JOINT_MODES                   , DOUBLES_PER_POSE);
        // This call passes 3 rather than DOUBLES_PER_POSE, matching the 3-double gap assumed by
        // UR_RESERVED_2.
        _toolAcceleration             = createByteBufferDoubleList(byteBuffer, INDEX_TOOL_ACCELERATION             , 3);
        _actualJointVoltage           = createByteBufferDoubleList(byteBuffer, INDEX_ACTUAL_JOINT_VOLTAGE          , DOUBLES_PER_POSE);
    }

    /*
     * Each pose is 48 bytes (6 doubles of 8 bytes); tool acceleration is 3 doubles.
     * The source buffer is sliced at the given position; a freshly sliced ByteBuffer has a limit equal to its
     * capacity (the remaining bytes of the source), so the slice is explicitly limited to capacity doubles before
     * getting the DoubleBuffer view from it.
     */
    private ByteBufferDoubleList createByteBufferDoubleList(ByteBuffer sourceBuffer, int position, int capacity)
    {
        // Moving the source position is the only way to tell slice() where to start. The scalar
        // getters use absolute indexes, so this leftover position does not affect them.
        sourceBuffer.position(position);
        ByteBuffer subBuffer = sourceBuffer.slice();
        // If fewer than capacity * 8 bytes remain after the position, the slice's capacity is too
        // small. limit then throws IllegalArgumentException. For example, a 3-double field needs
        // 24 remaining bytes.
        subBuffer.limit(capacity * BYTES_PER_DOUBLE);
        // The double view shares the slice's content, so index 0 of the list corresponds to byte
        // position of the source. For the target joint positions, that is byte 12.
        return new ByteBufferDoubleList(subBuffer.asDoubleBuffer());
    }

    /**
     * Every call returns the same instance built in the constructor, not a snapshot taken at call
     * time.
     */
    public ByteBufferDoubleList getTargetJointPositions()
    {
        return _targetJointPositions;
    }
    
    public ByteBufferDoubleList getTargetJointVelocities()
    {
        return _targetJointVelocities;
    }
    
    public ByteBufferDoubleList getTargetJointAccelerations()
    {
        return _targetJointAccelerations;
    }
    
    public ByteBufferDoubleList getTargetJointCurrents()
    {
        return _targetJointCurrents;
    }

    public ByteBufferDoubleList getTargetJointMoments()
    {
        return _targetJointMoments;
    }

    public ByteBufferDoubleList getActualJointPositions()
    {
        return _actualJointPositions;
    }

    public ByteBufferDoubleList getActualJointVelocities()
    {
        return _actualJointVelocities;
    }

    public ByteBufferDoubleList getActualJointCurrents()
    {
        return _actualJointCurrents;
    }

    public ByteBufferDoubleList getActualControlCurrents()
    {
        return _actualControlCurrents;
    }

    public ByteBufferDoubleList getActualTcpPose()
    {
        return _actualTcpPose;
    }

    public ByteBufferDoubleList getMotorTemperature()
    {
        return _motorTemperature;
    }

    public ByteBufferDoubleList getTargetTcpSpeed()
    {
        return _targetTcpSpeed;
    }

    public ByteBufferDoubleList getTargetTcpPose()
    {
        return _targetTcpPose;
    }

    public ByteBufferDoubleList getActualTcpForce()
    {
        return _actualTcpForce;
    }

    public ByteBufferDoubleList getActualTcpSpeed()
    {
        return _actualTcpSpeed;
    }

    public ByteBufferDoubleList getJointModes()
    {
        return _jointModes;
    }

    public ByteBufferDoubleList getToolAcceleration()
    {
        return _toolAcceleration;
    }

    public ByteBufferDoubleList getActualJointVoltage()
    {
        return _actualJointVoltage;
    }

    /**
     * The code compares exact double values. Codes 0.0 through 8.0 each map to one mode, while any
     * other value, such as 9.0, 7.5 or NaN, falls through to ROBOT_MODE_UNKNOWN.
     */
    public RobotMode getRobotMode()
    {
        double mode = _buffer.getDouble(INDEX_ROBOT_MODE);
        if(mode == 0.0) return RobotMode.ROBOT_MODE_DISCONNECTED;
        if(mode == 1.0) return RobotMode.ROBOT_MODE_CONFIRM_SAFETY;
        if(mode == 2.0) return RobotMode.ROBOT_MODE_BOOTING;
        if(mode == 3.0) return RobotMode.ROBOT_MODE_POWER_OFF;
        if(mode == 4.0) return RobotMode.ROBOT_MODE_POWER_ON;
        if(mode == 5.0) return RobotMode.ROBOT_MODE_IDLE;
        if(mode == 6.0) return RobotMode.ROBOT_MODE_BACKDRIVE;
        if(mode == 7.0) return RobotMode.ROBOT_MODE_RUNNING;
        if(mode == 8.0) return RobotMode.ROBOT_MODE_UPDATING_FIRMWARE;
        return RobotMode.ROBOT_MODE_UNKNOWN;
    }

    /**
     * Only 1.0, 2.0 and 4.0 are mapped. A value of 3.0, like any other unmatched value, yields
     * PROGRAM_STATE_UNKNOWN.
     */
    public ProgramState getProgramState()
    {
        double mode = _buffer.getDouble(INDEX_PROGRAM_STATE);
        if(mode == 1.0) return ProgramState.PROGRAM_STATE_STOPPED;
        if(mode == 2.0) return ProgramState.PROGRAM_STATE_PLAYING;
        if(mode == 4.0) return ProgramState.PROGRAM_STATE_PAUSED;
        return ProgramState.PROGRAM_STATE_UNKNOWN;
    }

    /**
     * Codes 1.0 through 9.0 are mapped, so a 0.0 read here becomes SAFETY_MODE_UNKNOWN.
     */
    public SafetyMode getSafetyMode()
    {
        double mode = _buffer.getDouble(INDEX_SAFETY_MODE);
        if(mode == 1.0) return SafetyMode.SAFETY_MODE_NORMAL;
        if(mode == 2.0) return SafetyMode.SAFETY_MODE_REDUCED;
        if(mode == 3.0) return SafetyMode.SAFETY_MODE_PROTECTIVE_STOP;
        if(mode == 4.0) return SafetyMode.SAFETY_MODE_RECOVERY;
        if(mode == 5.0) return SafetyMode.SAFETY_MODE_SAFEGUARD_STOP;
        if(mode == 6.0) return SafetyMode.SAFETY_MODE_SYSTEM_EMERGENCY_STOP;
        if(mode == 7.0) return SafetyMode.SAFETY_MODE_ROBOT_EMERGENCY_STOP;
        if(mode == 8.0) return SafetyMode.SAFETY_MODE_VIOLATION;
        if(mode == 9.0) return SafetyMode.SAFETY_MODE_FAULT;
        return SafetyMode.SAFETY_MODE_UNKNOWN;
    }
    
    /**
     * The value is returned as the raw double with no bit decoding. getDigitalOutputs works the
     * same way at offset 1044.
     */
    public double getDigitalInputs()
    {
        return _buffer.getDouble(INDEX_DIGITAL_INPUTS);
    }
    
    public double getControllerTimer()
    {
        return _buffer.getDouble(INDEX_CONTROLLER_TIMER);
    }
    
    public double getSpeedScaling()
    {
        return _buffer.getDouble(INDEX_SPEED_SCALING);
    }
    
    public double getLinearMomentum()
    {
        return _buffer.getDouble(INDEX_LINEAR_MOMENTUM);
    }
    
    public double getMainBoardVoltage()
    {
        return _buffer.getDouble(INDEX_MAIN_BOARD_VOLTAGE);
    }

    public double getRobotVoltage()
    {
        return _buffer.getDouble(INDEX_ROBOT_VOLTAGE);
    }

    public double getRobotCurrent()
    {
        return _buffer.getDouble(INDEX_ROBOT_CURRENT);
    }

    public double getDigitalOutputs()
    {
        return _buffer.getDouble(INDEX_DIGITAL_OUTPUTS);
    }
    
    /**
     * This method is package-private so RealtimeClientProducer can fill the buffer in place
     * through array(). It writes the 4-byte length at offset 0 and then the remaining length - 4
     * bytes from offset 4, which means the buffer must be array-backed.
     */
    ByteBuffer getBuffer()
    {
        return _buffer;
    }
}
