package com.veldetia.cc.event.engine.config;

/**
 * Marker type with no methods; code that uses it must cast to a concrete type.
 */
public interface NodeConfiguration 
{
}
