/*
 * Defines six notification severity levels, each carrying a valueName and a value string, both
 * equal to the constant's own name for every constant listed.
 */
package com.veldetia.cc.event.cose;

import com.veldetia.cose.entity.InventoryDomain;
import com.veldetia.ria.server.api.annotations.FlexEnum;

@FlexEnum
public enum NotificationType implements InventoryDomain {
    CRITICAL("CRITICAL", "CRITICAL"),
    MAJOR("MAJOR", "MAJOR"),
    ERROR("ERROR", "ERROR"),
    MINOR("MINOR", "MINOR"),
    INFO("INFO", "INFO"),
    WARNING("WARNING", "WARNING");
    private String valueName;
    private String value;

    NotificationType(String valueName, String value) {
        this.valueName = valueName;
        this.value = value;
    }

    /**
     * Returns the first constructor argument, while value() returns the second.
     */
    public String valueName() {
        return valueName;
    }

    public String value() {
        return value;
    }
}
