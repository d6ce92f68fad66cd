/*
 * JMX proxy that reads and changes a heartbeat node's rate through the node it wraps.
 */
package com.veldetia.cc.event.engine.heartbeat.jmx;

import com.veldetia.cc.event.engine.heartbeat.HeartbeatNode;
import com.veldetia.cc.event.engine.jmx.ProcessingNodeProxy;

public class HeartbeatNodeProxy extends ProcessingNodeProxy implements HeartbeatNodeProxyMBean
{
	public HeartbeatNodeProxy(HeartbeatNode node)
	{
		super(node);
	}
	
	@Override
	public long getHeartbeatRate() 
	{
		return ((HeartbeatNode) getNode()).getHeartbeatRate();
	}

	/**
	 * Writes go straight to the node, so a new rate also restarts the node's pending heartbeat
	 * countdown.
	 */
	@Override
	public void setHeartbeatRate(long heartbeatRate) 
	{
		((HeartbeatNode) getNode()).setHeartbeatRate(heartbeatRate);
	}


}
