/*
 * Client alarm that adds a free-text message and one of three severities to the fields every
 * client event shares.
 */
package com.veldetia.cc.event.client.vo;

/**
 * An alarm sent by an EM10 client.
 */
public class AlarmEvent extends Event {

    /**
     * EventUtil.decode fills it from the ninth and last field, so it may contain '|'.
     */
    private String alarmMessage;
    private AlarmSeverity alarmSeverity;

    public String getAlarmMessage() {
        return alarmMessage;
    }

    public void setAlarmMessage(String alarmMessage) {
        this.alarmMessage = alarmMessage;
    }

    public AlarmSeverity getAlarmSeverity() {
        return alarmSeverity;
    }

    public void setAlarmSeverity(AlarmSeverity alarmSeverity) {
        this.alarmSeverity = alarmSeverity;
    }
}
