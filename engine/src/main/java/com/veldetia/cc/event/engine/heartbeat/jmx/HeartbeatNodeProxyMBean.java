/*
 * Management interface for reading and setting the heartbeat rate, in seconds.
 */
package com.veldetia.cc.event.engine.heartbeat.jmx;

public interface HeartbeatNodeProxyMBean 
{
	void setHeartbeatRate(long seconds);
	
	long getHeartbeatRate();
}
