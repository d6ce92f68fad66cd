/*
 * Unchecked exception raised when the server socket cannot be opened on its port.
 */
package com.veldetia.cc.event.engine.resource;

public class SocketResourceFactoryException extends RuntimeException {

	public SocketResourceFactoryException(String message) {
		super(message);
	}
	
	public SocketResourceFactoryException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
