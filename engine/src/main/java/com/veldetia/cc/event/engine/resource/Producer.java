/*
 * Connects a ResourceFactory to a Consumer in one of two modes. Built with running true, it starts
 * its own thread, named after the factory, that keeps asking the factory for resources and passes
 * each non-null one to the current consumer until stop, then closes the factory. Built with
 * running false, setConsumer hands the consumer one resource at once and stop closes the factory
 * directly. Equality compares only the connection properties.
 */
package com.veldetia.cc.event.engine.resource;

import java.util.Properties;

public class Producer<R> implements Runnable {
	
	/**
	 * Volatile so the worker thread sees the false written by stop and leaves its loop.
	 */
	private volatile boolean running;
	
	private ResourceFactory<R> resourceFactory;
	
	private Consumer<R> consumer;
	
	private Properties connectionProperties;
	
	public Producer(ResourceFactory<R> resourceFactory, Properties connectionProperties, boolean running) {
		this.resourceFactory = resourceFactory;
		this.running = running;
		this.connectionProperties = connectionProperties;
		if (running) {
			new Thread(this, toString()).start();
		}
	}
	
	public void setConsumer(Consumer<R> consumer) {
		if (!running) {
			consumer.consume(resourceFactory.openNewResource());
		}

		this.consumer = consumer;
	}
	
	public Consumer<R> getConsumer() {
		return consumer;
	}
	
	public void stop() {
		if (!running) {
			resourceFactory.close();
		}
		running = false;
	}

	public void run() {
		while (running) {
			final Consumer<R> consumer = getConsumer();
			if (consumer != null) {
				final R r = resourceFactory.openNewResource();
				if (r != null) {
					consumer.consume(r);
				}
			}
		}
		resourceFactory.close();
	}
	
	public String toString() {
		return resourceFactory + "";
	}
	
	private final static boolean equal(Object first, Object second) {
		return first == second || (first != null && second != null && first.equals(second));
	}
	
	public boolean equals(Object object) {
		boolean equals = false;
		if (object instanceof Producer) {
			Producer producer = (Producer)object;
			equals = equal(connectionProperties, producer.connectionProperties);
		}
		return equals;
	}
}
