/*
 * Checked exception for processing node failures, such as a closed or missing queue or an
 * interrupted put. It extends EventManagementException.
 */
package com.veldetia.cc.event.engine;

public class ProcessingNodeException extends EventManagementException {

    public ProcessingNodeException(String message) {
        super(message);        
    }

    public ProcessingNodeException(Throwable cause) {
        super(cause);
    }

    public ProcessingNodeException(String message, Throwable cause) {
        super(message, cause);
    }

}
