package com.veldetia.cc.event.engine.node.filter;

import com.veldetia.cc.event.engine.ProcessingNodeException;

/**
 * Thrown by a {@link NotificationFilter} that cannot decide on an event.
 */
public class FilterException extends ProcessingNodeException {

    /**
     * Takes a message only; no cause can be attached.
     */
    public FilterException(String message) {
        super(message);
    }

}
