package com.veldetia.cc.event.pojo;

/**
 * Severity of an alarm, in rising order. NONE is above every alarm: as a filter threshold it stops them all.
 */
public enum AlarmSeverity {
    /**
     * Order matters: thresholds compare severities with compareTo.
     */
    INFO,
    WARNING,
    ERROR,
    NONE;

    /**
     * Parses the severity of an alarm (info, warning or error, in any case).
     *
     * @return the severity, or null for a value that is not one
     */
    public static AlarmSeverity parse(String value) {
        for (AlarmSeverity severity : values()) {
            // NONE is only a threshold, never an alarm. A null value matches nothing and gives
            // null.
            if (severity != NONE && severity.name().equalsIgnoreCase(value)) {
                return severity;
            }
        }
        return null;
    }
}
