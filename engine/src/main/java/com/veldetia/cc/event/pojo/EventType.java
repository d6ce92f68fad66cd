/*
 * Kinds of event that pass through the nodes; the Notification constructor sets NOTIFICATION.
 */
package com.veldetia.cc.event.pojo;

public enum EventType {
    NOTIFICATION,
    CLEAR_NOTIFICATION,
    CLEAR_ACKNOWLEDGED,
    HEARTBEAT,
    SHUTDOWN
}
