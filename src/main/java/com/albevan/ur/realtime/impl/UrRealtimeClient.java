/*
 * Serves the public realtime client interface from one current message reference. Each getter
 * first requires that a message has been set, then delegates to that message's matching accessor.
 * The reference is swapped through the package-private setter, and every later call reads from
 * whichever message was set last. Until the first set, every getter throws RealtimeClientException
 * instead of returning data.
 */
package com.albevan.ur.realtime.impl;

import com.albevan.ur.realtime.api.ProgramState;
import com.albevan.ur.realtime.api.RealtimeClient;
import com.albevan.ur.realtime.api.RealtimeClientException;
import com.albevan.ur.realtime.api.RobotMode;
import com.albevan.ur.realtime.api.SafetyMode;

import java.util.List;

public class UrRealtimeClient implements RealtimeClient
{
    private static final String MESSAGE_NO_MESSAGE = "No message have been received by the RealtimeClient yet";
    /**
     * This is null until setRealtimeClientMessage is first called. Every getter checks it before
     * touching the message.
     */
    private RealtimeClientMessage _realtimeClientMessage;
    
    /**
     * The message's ByteBufferDoubleList is returned directly as a List<Double>, with no copy made
     * in this method.
     */
    @Override
    public List<Double> getActualJointPositions() throws RealtimeClientException
    {
        checkMessageValid();
        return _realtimeClientMessage.getActualJointPositions();
    }

    @Override
    public List<Double> getActualTcpPose() throws RealtimeClientException
    {
        checkMessageValid();
        return _realtimeClientMessage.getActualTcpPose();
    }

    @Override
    public RobotMode getRobotMode() throws RealtimeClientException 
    {
        checkMessageValid();
        return _realtimeClientMessage.getRobotMode();
    }

    @Override
    public ProgramState getProgramState() throws RealtimeClientException
    {
        checkMessageValid();
        return _realtimeClientMessage.getProgramState();
    }

    @Override
    public SafetyMode getSafetyMode() throws RealtimeClientException 
    {
        checkMessageValid();
        return _realtimeClientMessage.getSafetyMode();
    }

    @Override
    public List<Double> getTargetJointPositions() throws RealtimeClientException
    {
        checkMessageValid();
        return _realtimeClientMessage.getTargetJointPositions();
    }
    
    @Override
    public List<Double> getTargetJointVelocities() throws RealtimeClientException
    {
        checkMessageValid();
        return _realtimeClientMessage.getTargetJointVelocities();
    }
    
    @Override
    public List<Double> getTargetJointAccelerations() throws RealtimeClientException
    {
        checkMessageValid();
        return _realtimeClientMessage.getTargetJointAccelerations();
    }
    
    @Override
    public List<Double> getTargetJointCurrents() throws RealtimeClientException
    {
        checkMessageValid();
        return _realtimeClientMessage.getTargetJointCurrents();
    }

    @Override
    public List<Double> getTargetJointMoments() throws RealtimeClientException
    {
        checkMessageValid();
        return _realtimeClientMessage.getTargetJointMoments();
    }

    @Override
    public List<Double> getActualJointVelocities() throws RealtimeClientException
    {
        checkMessageValid();
        return _realtimeClientMessage.getActualJointVelocities();
    }

    @Override
    public List<Double> getActualJointCurrents() throws RealtimeClientException
    {
        checkMessageValid();
        return _realtimeClientMessage.getActualJointCurrents();
    }

    @Override
    public List<Double> getActualControlCurrents() throws RealtimeClientException
    {
        checkMessageValid();
        return _realtimeClientMessage.getActualControlCurrents();
    }

    @Override
    public List<Double> getMotorTemperature() throws RealtimeClientException
    {
        checkMessageValid();
        return _realtimeClientMessage.getMotorTemperature();
    }

    @Override
    public List<Double> getTargetTcpSpeed() throws RealtimeClientException
    {
        checkMessageValid();
        return _realtimeClientMessage.getTargetTcpSpeed();
    }

    @Override
    public List<Double> getTargetTcpPose() throws RealtimeClientException
    {
        checkMessageValid();
        return _realtimeClientMessage.getTargetTcpPose();
    }

    @Override
    public List<Double> getActualTcpForce() throws RealtimeClientException
    {
        checkMessageValid();
        return _realtimeClientMessage.getActualTcpForce();
    }

    @Override
    public List<Double> getActualTcpSpeed() throws RealtimeClientException
    {
        checkMessageValid();
        return _realtimeClientMessage.getActualTcpSpeed();
    }

    @Override
    public List<Double> getJointModes() throws RealtimeClientException
    {
        checkMessageValid();
        return _realtimeClientMessage.getJointModes();
    }

    /**
     * Unlike the six-value lists, this list holds 3 values, because the message builds its tool
     * acceleration view with a capacity of 3.
     */
    @Override
    public List<Double> getToolAcceleration() throws RealtimeClientException
    {
        checkMessageValid();
        return _realtimeClientMessage.getToolAcceleration();
    }

    @Override
    public List<Double> getActualJointVoltage() throws RealtimeClientException
    {
        checkMessageValid();
        return _realtimeClientMessage.getActualJointVoltage();
    }

    /**
     * The primitive double from the message is autoboxed into a Double. The value is never null
     * once a message is set.
     */
    @Override
    public Double getDigitalInputs() throws RealtimeClientException
    {
        checkMessageValid();
        return _realtimeClientMessage.getDigitalInputs();
    }

    @Override
    public Double getControllerTimer() throws RealtimeClientException
    {
        checkMessageValid();
        return _realtimeClientMessage.getControllerTimer();
    }

    @Override
    public Double getSpeedScaling() throws RealtimeClientException
    {
        checkMessageValid();
        return _realtimeClientMessage.getSpeedScaling();
    }

    @Override
    public Double getLinearMomentum() throws RealtimeClientException
    {
        checkMessageValid();
        return _realtimeClientMessage.getLinearMomentum();
    }

    @Override
    public Double getMainBoardVoltage() throws RealtimeClientException
    {
        checkMessageValid();
        return _realtimeClientMessage.getMainBoardVoltage();
    }

    @Override
    public Double getRobotVoltage() throws RealtimeClientException
    {
        checkMessageValid();
        return _realtimeClientMessage.getRobotVoltage();
    }

    @Override
    public Double getRobotCurrent() throws RealtimeClientException
    {
        checkMessageValid();
        return _realtimeClientMessage.getRobotCurrent();
    }

    @Override
    public Double getDigitalOutputs() throws RealtimeClientException
    {
        checkMessageValid();
        return _realtimeClientMessage.getDigitalOutputs();
    }

    /**
     * Any message, including null, replaces the current one. Passing null returns the client to
     * the state where every getter throws.
     */
    void setRealtimeClientMessage(RealtimeClientMessage realtimeClientMessage)
    {
        this._realtimeClientMessage = realtimeClientMessage;
    }

    /**
     * This is the shared precondition for all getters. It throws with MESSAGE_NO_MESSAGE while no
     * message is set, and it does not check the contents of a message that has been set.
     */
    private void checkMessageValid() throws RealtimeClientException
    {
        if(_realtimeClientMessage == null)
        {
            throw new RealtimeClientException(MESSAGE_NO_MESSAGE);
        }
    }
}
