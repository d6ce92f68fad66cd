/*
 * Opens a server socket on a given port and hands out accepted client connections one at a time.
 * Accept waits at most 100 ms, so openNewResource returns null when no client arrives in time,
 * letting a polling caller recheck its stop flag; other I/O errors are rethrown unchecked.
 */
package com.veldetia.cc.event.engine.resource;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.logging.Logger;

public class SocketResourceFactory extends ResourceFactory<Socket> {
	
	/**
	 * Accept timeout in milliseconds.
	 */
	private static final int TIMEOUT = 100;

    private ServerSocket serverSocket;
	
	private int port;
	
	private final static Logger logger = Logger.getLogger(SocketResourceFactory.class.getName());

	public SocketResourceFactory(int port) {
		this.port = port;
		boolean success = false;
		Throwable throwable = null;
		int i = 0;
		// Up to three attempts, 100 ms apart; after the third failure the last error becomes the
		// cause of a SocketResourceFactoryException.
		while (!success && i < 3) {
			try {
				serverSocket = new ServerSocket(port);
				serverSocket.setSoTimeout(TIMEOUT);
				success = true;
			} catch (Throwable t) {
				t.printStackTrace();
				throwable = t;
				try {
				    Thread.sleep(100);
				} catch (Throwable tt) {
				}
			}
			i++;
		}
		if (!success) {
			RuntimeException runtimeException = new SocketResourceFactoryException("Unable to open ServerSocket at port " + port + ".");
			if (throwable != null) {
				runtimeException.initCause(throwable);
			}
			throw runtimeException;
		}
	}

	public Socket openNewResource() {
		Socket socket = null;
		try {
			socket = serverSocket.accept();
            logger.finest("New socket connection accepted");
		} catch (SocketTimeoutException ste) {
		} catch (IOException ioe) {
			RuntimeException runtimeException = new RuntimeException("ServerSocket.accept() threw an IOException at port " + port + ".");
			runtimeException.initCause(ioe);
			throw runtimeException;
		}
		return socket;
	}
	
	public String toString() {
		return "SocketResource at port " + port;
	}
	
	public void close() {
		try {
			serverSocket.close();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

}
