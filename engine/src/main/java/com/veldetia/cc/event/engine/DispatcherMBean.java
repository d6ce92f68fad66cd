/*
 * Management operations exposed over JMX and called through the command-line client proxy.
 */
package com.veldetia.cc.event.engine;

public interface DispatcherMBean {

    public boolean shutdown(boolean force);

    public String getStatus();

}
