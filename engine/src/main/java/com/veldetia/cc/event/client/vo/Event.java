/*
 * Plain holder of the fields shared by client alarms and clear events. EventUtil.decode fills them
 * from the second to the seventh '|' field of a line, and it has no logic beyond getters and
 * setters.
 */
package com.veldetia.cc.event.client.vo;

import java.util.Date;

/**
 * An event as an EM10 client sends it: who sent it, when, and which alarm it concerns.
 */
public class Event {

    private String clientId;
    /**
     * Parsed from a yyyyMMddHHmmss field by a SimpleDateFormat in the default time zone, which is
     * lenient by default.
     */
    private Date eventGenerationDateTime;
    private String componentName;
    private String moduleName;
    private String alarmId;
    /**
     * Like the other text fields, it may be an empty string, because decode copies empty fields as
     * they stand.
     */
    private String additionalId;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public Date getEventGenerationDateTime() {
        return eventGenerationDateTime;
    }

    public void setEventGenerationDateTime(Date eventGenerationDateTime) {
        this.eventGenerationDateTime = eventGenerationDateTime;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getAlarmId() {
        return alarmId;
    }

    public void setAlarmId(String alarmId) {
        this.alarmId = alarmId;
    }

    public String getAdditionalId() {
        return additionalId;
    }

    public void setAdditionalId(String additionalId) {
        this.additionalId = additionalId;
    }
}
