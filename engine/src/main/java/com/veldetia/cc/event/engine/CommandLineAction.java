/*
 * Actions accepted as the single command-line word; the names must match exactly, in lowercase.
 */
package com.veldetia.cc.event.engine;

public enum CommandLineAction { 
    start,
    stop,
    reconfig,
    status
}
