/*
 * Lifecycle phases of the dispatcher, checked by start and shutdown.
 */
package com.veldetia.cc.event.engine;

public enum DispatcherState { 
    INITIAL,
    STARTING,
    CONFIGURING,
    RUNNING,    
    STOPPING,
    STOPPED
}
