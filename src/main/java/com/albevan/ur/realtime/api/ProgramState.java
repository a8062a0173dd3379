/*
 * Program run states that listeners and RealtimeClient.getProgramState report.
 */
package com.albevan.ur.realtime.api;

public enum ProgramState {
    PROGRAM_STATE_STOPPED,
    PROGRAM_STATE_PLAYING,
    PROGRAM_STATE_PAUSED,
    PROGRAM_STATE_UNKNOWN
}
