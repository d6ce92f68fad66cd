/*
 * Source of resources for a Producer: opens one on demand and is closed when the producer
 * finishes.
 */
package com.veldetia.cc.event.engine.resource;

public abstract class ResourceFactory<R> {

    public abstract R openNewResource();
	
    public abstract void close();
	
}
