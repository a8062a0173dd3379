/*
 * Source of the listeners that the consumer notifies on each message.
 */
package com.albevan.ur.realtime.impl;

import com.albevan.ur.realtime.api.RealtimeClientListener;

import java.util.List;

public interface RealtimeClientListeners {
    List<RealtimeClientListener> getListeners();
}
