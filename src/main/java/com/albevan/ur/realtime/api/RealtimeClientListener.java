/*
 * Callbacks for changes in robot mode, safety mode and program state.
 */
package com.albevan.ur.realtime.api;

public interface RealtimeClientListener {
  void robotModeChanged(RobotMode robotMode);

  void safetyModeChanged(SafetyMode safetyMode);

  void programStateChanged(ProgramState programState);
}
