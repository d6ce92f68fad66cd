package com.veldetia.cc.event.pojo;

/**
 * Severity of a notification as the database stores it.
 */
public enum NotificationSeverity {
    /**
     * Names must match AlarmSeverity, which getSeverityForDB converts by name.
     */
    INFO,
    WARNING,
    ERROR
}
