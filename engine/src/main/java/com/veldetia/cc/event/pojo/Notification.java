/*
 * Adds the alarm fields to Event: client, component, module, alarm id, additional id, severity and
 * the time of receipt. convertToMap turns a notification into a map of strings, leaving out every
 * null value. convertFromMap reads such a map back, and an absent key becomes null.
 * getSeverityForDB maps the severity to the database enum by name.
 */
package com.veldetia.cc.event.pojo;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * An alarm (or a clear event) received from another system. A new notification is an alarm
 * received now.
 */
public class Notification extends Event {

    private String clientId;
    private String componentName;
    private String moduleName;
    private String alarmId;
    private String additionalId;
    private AlarmSeverity severity;
    /**
     * Set when the object is constructed; convertFromMap overwrites it with the map's value, or
     * with null when the key is absent.
     */
    private Date receiveTime = new Date();

    /**
     * A clear event is made by changing the type after construction, as the tests do with
     * CLEAR_NOTIFICATION.
     */
    public Notification() {
        setEventType(EventType.NOTIFICATION);
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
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

    public AlarmSeverity getSeverity() {
        return severity;
    }

    public void setSeverity(AlarmSeverity severity) {
        this.severity = severity;
    }

    public Date getReceiveTime() {
        return receiveTime;
    }

    public void setReceiveTime(Date receiveTime) {
        this.receiveTime = receiveTime;
    }

    /**
     * @return the severity as the database stores it, or null when the notification has none
     */
    public NotificationSeverity getSeverityForDB() {
        // NONE has no database counterpart, so it becomes null like a missing severity; the other
        // three map by name, so WARNING becomes NotificationSeverity.WARNING.
        return severity == null || severity == AlarmSeverity.NONE ? null : NotificationSeverity.valueOf(severity.name());
    }

    /**
     * Converts the notification to a map of strings, the form in which it travels over JMX.
     */
    public static Map<String, String> convertToMap(Notification notification) {
        Map<String, String> map = new HashMap<String, String>();
        // The id is a primitive long, so it is always written, 0 included; every other field goes
        // through put and is left out when null.
        map.put("id", String.valueOf(notification.getId()));
        put(map, "eventType", notification.getEventType());
        // Times travel as epoch milliseconds in decimal text, so a time 1000 ms after the epoch
        // becomes "1000".
        put(map, "generationTime", notification.getGenerationTime() == null ? null : notification.getGenerationTime().getTime());
        put(map, "message", notification.getMessage());
        put(map, "clientId", notification.clientId);
        put(map, "componentName", notification.componentName);
        put(map, "moduleName", notification.moduleName);
        put(map, "alarmId", notification.alarmId);
        put(map, "additionalId", notification.additionalId);
        // Enums are written by name through toString, which valueOf reads back in convertFromMap.
        put(map, "severity", notification.severity);
        put(map, "receiveTime", notification.receiveTime == null ? null : notification.receiveTime.getTime());
        return map;
    }

    /**
     * Converts a map made by {@link #convertToMap(Notification)} back to a notification.
     */
    public static Notification convertFromMap(Map<String, String> map) {
        Notification notification = new Notification();
        // The id key must be present, because Long.parseLong throws NumberFormatException on null.
        notification.setId(Long.parseLong(map.get("id")));
        // An absent key becomes null, undoing put's omission; an unknown name makes valueOf throw
        // IllegalArgumentException.
        notification.setEventType(map.containsKey("eventType") ? EventType.valueOf(map.get("eventType")) : null);
        notification.setGenerationTime(map.containsKey("generationTime") ? new Date(Long.parseLong(map.get("generationTime"))) : null);
        notification.setMessage(map.get("message"));
        notification.clientId = map.get("clientId");
        notification.componentName = map.get("componentName");
        notification.moduleName = map.get("moduleName");
        notification.alarmId = map.get("alarmId");
        notification.additionalId = map.get("additionalId");
        notification.severity = map.containsKey("severity") ? AlarmSeverity.valueOf(map.get("severity")) : null;
        // An absent receive time yields null, not the construction time set by the field
        // initializer.
        notification.receiveTime = map.containsKey("receiveTime") ? new Date(Long.parseLong(map.get("receiveTime"))) : null;
        return notification;
    }

    /**
     * Leaving null values out keeps "null" strings out of the map, so a missing key is what stands
     * for null.
     */
    private static void put(Map<String, String> map, String key, Object value) {
        if (value != null) {
            map.put(key, value.toString());
        }
    }

    @Override
    public String toString() {
        return super.toString() + "[severity=" + severity + ", client=" + clientId + ", component=" + componentName
            + ", module=" + moduleName + ", alarmId=" + alarmId + ", additionalId=" + additionalId + "]";
    }
}
