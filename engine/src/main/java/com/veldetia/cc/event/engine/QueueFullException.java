/*
 * Processing-node exception for a queue with no room left; it carries only a message.
 */
package com.veldetia.cc.event.engine;

public class QueueFullException extends ProcessingNodeException {

    public QueueFullException(String message) {
        super(message);
    }

}
