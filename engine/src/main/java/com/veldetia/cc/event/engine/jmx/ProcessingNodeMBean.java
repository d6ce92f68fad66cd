/*
 * Management view of a processing node: queue length, processing-time statistics, notification
 * count and status.
 */
package com.veldetia.cc.event.engine.jmx;

public interface ProcessingNodeMBean 
{
	int getQueueLength();
	
	long getAverageProcessTime();

	long getMinProcessTime();

	long getMaxProcessTime();
	
	long getNotificationCount();
	
	String getStatus();
}
