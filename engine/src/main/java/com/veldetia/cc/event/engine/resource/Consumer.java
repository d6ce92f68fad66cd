/*
 * Callback that receives each resource a Producer opens and hands over.
 */
package com.veldetia.cc.event.engine.resource;

public interface Consumer<R> {
	
	public void consume(R resource);
	
}
