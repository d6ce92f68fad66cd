/*
 * Checked exception for client events, carrying a message and optionally a cause.
 */
package com.veldetia.cc.event.client.exception;

public class EventException extends Exception {

    public EventException(String message) {
        super(message);
    }

    public EventException(String message, Throwable cause) {
        super(message, cause);
    }
}
