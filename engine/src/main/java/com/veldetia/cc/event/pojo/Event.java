/*
 * Base of the events the processing nodes handle: an id, a type, a generation time and a message.
 * Its toString is extended by subclasses.
 */
package com.veldetia.cc.event.pojo;

import java.util.Date;

/**
 * Base class of the events that pass through the processing nodes.
 */
public class Event {

    /**
     * Zero until it is set.
     */
    private long id;
    private EventType eventType;
    private Date generationTime;
    private String message;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public EventType getEventType() {
        return eventType;
    }

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    public Date getGenerationTime() {
        return generationTime;
    }

    public void setGenerationTime(Date generationTime) {
        this.generationTime = generationTime;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        // getClass().getSimpleName() gives the runtime class, so a Notification prints as
        // Notification[id=0, type=NOTIFICATION, ...].
        return getClass().getSimpleName() + "[id=" + id + ", type=" + eventType + ", generated=" + generationTime
            + ", message=" + message + "]";
    }
}
