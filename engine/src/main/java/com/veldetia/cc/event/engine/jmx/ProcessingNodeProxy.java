/*
 * JMX proxy for a processing node. Name, queue length and status are read live from the wrapped
 * node. Processing-time statistics instead accumulate in this object through setProcessTime, and
 * the getters return those stored values.
 */
package com.veldetia.cc.event.engine.jmx;

import com.veldetia.cc.event.engine.ProcessingNode;

public class ProcessingNodeProxy implements ProcessingNodeProxyMBean, ManagerableComponent
{
	/**
	 * The value -1 marks that no time has been recorded, and the first sample replaces it.
	 */
	private long minProcessTime = -1;
	private long maxProcessTime;
	private long averageProcessTime;
	private long notificationCount;
	private ProcessingNode node;
	
	private ProcessingNodeProxy() {};
	
	public ProcessingNodeProxy(ProcessingNode node)
	{
		this.node = node;
	}
	
	public void setProcessTime(long time)
	{
		minProcessTime = minProcessTime >= 0? Math.min(time, minProcessTime): time;
		maxProcessTime = Math.max(time, maxProcessTime);
		// When the count reaches Long.MAX_VALUE it restarts at 1 and then becomes 2. The next
		// sample then weighs one half against the old average, and the count does not overflow.
		if(notificationCount == Long.MAX_VALUE)
		{
			notificationCount = 1;
		}
		
		notificationCount++;
		
		// Running mean, new = (1 - 1/n) * old + time/n. For example, old 10, n 4 and time 30 give
		// 7.5 + 7.5 = 15, rounded to a long.
		averageProcessTime = Math.round((1 - 1d / notificationCount) * averageProcessTime + 1d / notificationCount * time);
	}

	@Override
	public String getName() 
	{
		return node.getName();
	}
	
	@Override
	public String getType() 
	{
		return "ProcessingNode";
	}	

	@Override
	public String getGroup() 
	{
		return "processing";
	}

	@Override
	public int getQueueLength() {
		return node.getQueueLength();
	}

	@Override
	public long getAverageProcessTime() 
	{
		return averageProcessTime;
	}

	@Override
	public long getMaxProcessTime() {
		return maxProcessTime;
	}

	@Override
	public long getMinProcessTime() {
		return minProcessTime;
	}
	
	@Override
	public String getStatus() {
		return node.getState().name();
	}

	@Override
	public long getNotificationCount() 
	{
		return notificationCount;
	}

	protected ProcessingNode getNode()
	{
		return node;
	}
}
