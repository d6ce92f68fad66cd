/*
 * Checked exception for engine failures. Start and MBean registration wrap underlying causes in it
 * with a message.
 */
package com.veldetia.cc.event.engine;

public class EventManagementException extends Exception {

    public EventManagementException(String message) {
        super(message);
    }

    public EventManagementException(Throwable cause) {
        super(cause);
    }

    public EventManagementException(String message, Throwable cause) {
        super(message, cause);
    }

}
