package com.veldetia.cc.event.engine.node.output.jmx;

/**
 * MBean for creating the JMX notification broadcaster
 * 
 *
 */
public interface JMXNotificationBroadcasterMBean {
}
