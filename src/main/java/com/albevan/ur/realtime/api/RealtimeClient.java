package com.albevan.ur.realtime.api;

import java.util.List;

/**
 * Registered in the OSGi service registry by the activator. The consumer thread sets a new message
 * on the registered client for each message it takes from the ring buffer. Every getter declares
 * RealtimeClientException, so each read must handle failure on its own. Vector values come back as
 * List<Double>, and joint modes are also doubles rather than an enum. Digital inputs and outputs
 * each come as a single Double, not a list with one entry per pin, so callers work with the number
 * as a whole.
 */
public interface RealtimeClient {
    /**
     * @return The actual joint positions
     */
    List<Double> getActualJointPositions() throws RealtimeClientException;

    /**
     * @return The actual TCP pose
     */
    List<Double> getActualTcpPose() throws RealtimeClientException;

    /**
     * @return The robot mode
     */
    RobotMode getRobotMode() throws RealtimeClientException;

    /**
     * @return The program state
     */
    ProgramState getProgramState() throws RealtimeClientException;

    /**
     * @return The safety mode
     */
    SafetyMode getSafetyMode() throws RealtimeClientException;

    /**
     * @return The target joint positions
     */
    List<Double> getTargetJointPositions() throws RealtimeClientException;

    /**
     * @return The target joint velocities
     */
    List<Double> getTargetJointVelocities() throws RealtimeClientException;

    /**
     * @return The target joint accelerations
     */
    List<Double> getTargetJointAccelerations() throws RealtimeClientException;

    /**
     * @return The target joint currents
     */
    List<Double> getTargetJointCurrents() throws RealtimeClientException;

    /**
     * @return The target joint moments
     */
    List<Double> getTargetJointMoments() throws RealtimeClientException;

    /**
     * @return The actual joint velocities
     */
    List<Double> getActualJointVelocities() throws RealtimeClientException;

    /**
     * @return The actual joint currents
     */
    List<Double> getActualJointCurrents() throws RealtimeClientException;

    /**
     * @return The joint control currents
     */
    List<Double> getActualControlCurrents() throws RealtimeClientException;

    /**
     * @return The joint motor temperatures
     */
    List<Double> getMotorTemperature() throws RealtimeClientException;

    /**
     * @return The target TCP speed
     */
    List<Double> getTargetTcpSpeed() throws RealtimeClientException;

    /**
     * @return The target TCP pose
     */
    List<Double> getTargetTcpPose() throws RealtimeClientException;

    /**
     * @return The actual TCP force
     */
    List<Double> getActualTcpForce() throws RealtimeClientException;

    /**
     * @return The actual TCP speed
     */
    List<Double> getActualTcpSpeed() throws RealtimeClientException;

    /**
     * @return The joint modes for each joint
     */
    List<Double> getJointModes() throws RealtimeClientException;

    /**
     * @return The tool acceleration
     */
    List<Double> getToolAcceleration() throws RealtimeClientException;

    /**
     * @return The actual joint voltages
     */
    List<Double> getActualJointVoltage() throws RealtimeClientException;

    /**
     * @return The digital inputs
     */
    Double getDigitalInputs() throws RealtimeClientException;

    /**
     * @return The controller timer
     */
    Double getControllerTimer() throws RealtimeClientException;

    /**
     * @return The speed scaling
     */
    Double getSpeedScaling() throws RealtimeClientException;

    /**
     * @return The linear momentum
     */
    Double getLinearMomentum() throws RealtimeClientException;

    /**
     * @return The main boards voltage
     */
    Double getMainBoardVoltage() throws RealtimeClientException;

    /**
     * @return The robots voltage
     */
    Double getRobotVoltage() throws RealtimeClientException;

    /**
     * @return The robots current
     */
    Double getRobotCurrent() throws RealtimeClientException;

    /**
     * @return The digital outputs
     */
    Double getDigitalOutputs() throws RealtimeClientException;
}
