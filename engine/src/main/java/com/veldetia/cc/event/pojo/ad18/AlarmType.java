package com.veldetia.cc.event.pojo.ad18;

/**
 * Alarm types of the AD18 protocol; EVENTTYPE gives the index.
 */
public enum AlarmType {
    /**
     * Order gives the index taken from EVENTTYPE: "1" maps to communication.
     */
    processing,
    communication,
    equipment,
    qos,
    environmental
}
