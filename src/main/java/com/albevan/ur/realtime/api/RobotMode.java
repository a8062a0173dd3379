/*
 * Robot modes reported by RealtimeClient.getRobotMode and passed to robotModeChanged.
 */
package com.albevan.ur.realtime.api;

public enum RobotMode {
    ROBOT_MODE_DISCONNECTED,
    ROBOT_MODE_CONFIRM_SAFETY,
    ROBOT_MODE_BOOTING,
    ROBOT_MODE_POWER_OFF,
    ROBOT_MODE_POWER_ON,
    ROBOT_MODE_IDLE,
    ROBOT_MODE_BACKDRIVE,
    ROBOT_MODE_RUNNING,
    ROBOT_MODE_UPDATING_FIRMWARE,
    ROBOT_MODE_UNKNOWN
}
