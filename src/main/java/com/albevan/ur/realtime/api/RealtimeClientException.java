/*
 * Checked exception thrown by every RealtimeClient getter, with an optional underlying cause.
 */
package com.albevan.ur.realtime.api;

public class RealtimeClientException extends Exception {
    public RealtimeClientException(String message) {
        super(message);
    }

    public RealtimeClientException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
