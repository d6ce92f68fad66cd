package com.veldetia.cc.event.client.vo;

/**
 * A clear event sent by an EM10 client: it clears the alarm with the event id, or else the alarms
 * that match its other fields.
 */
public class ClearEvent extends Event {

    /**
     * A digit string of at most 18 digits, possibly empty, as decode accepts it.
     */
    private String eventId;

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }
}
