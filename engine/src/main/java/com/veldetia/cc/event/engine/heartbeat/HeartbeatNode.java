/*
 * Processing node that emits a heartbeat notification after heartbeatRate seconds pass with no
 * incoming event. Each handled event cancels the pending task and schedules a fresh one, so
 * heartbeats appear only when traffic stops. Each heartbeat is handed to the node manager as a
 * HeartbeatNotification and then reschedules itself, repeating while idle. A rate of zero or less
 * cancels the pending task and schedules nothing.
 */
package com.veldetia.cc.event.engine.heartbeat;

import com.veldetia.cc.event.engine.ProcessingNodeBase;
import com.veldetia.cc.event.engine.ProcessingNodeException;
import com.veldetia.cc.event.engine.heartbeat.jmx.HeartbeatNodeProxy;
import com.veldetia.cc.event.engine.jmx.ProcessingNodeProxy;
import com.veldetia.cc.event.pojo.Event;

import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HeartbeatNode extends ProcessingNodeBase
{
	private Logger logger = Logger.getLogger(HeartbeatNode.class.getName());
	/**
	 * A single static Timer thread runs the tasks of all heartbeat nodes, so one slow task delays
	 * the others.
	 */
	private static Timer timer = new Timer();
	private TimerTask timerTask;
	private long heartbeatRate = 0;
	private static final String  DEFAULT_HEARTBEAT_MSG = "This is a heartbeat message";
	private String heartBeatMsg = DEFAULT_HEARTBEAT_MSG; 
	
	public HeartbeatNode() {};
	
	public HeartbeatNode(String name)
	{
		setName(name);
	}
	
	public void setHeartbeatRate(long rate)
	{
		this.heartbeatRate = rate;
		// Setting the rate restarts the countdown at once with the new value.
		schedule();
	}
    
	public long getHeartbeatRate()
	{
		return heartbeatRate;
	}
	
	public String getHeartBeatMsg() {
		return heartBeatMsg;
	}
	
	public void setHeartBeatMsg(String msg) {
		this.heartBeatMsg = msg;
		
		// An empty message falls back to the default, while a null one throws NullPointerException
		// here.
		if (heartBeatMsg.isEmpty())
		{
			this.heartBeatMsg = DEFAULT_HEARTBEAT_MSG;
		}
	} 
	
	@Override
	protected boolean handleEvent(Event event) throws ProcessingNodeException 
	{
		// Reset timer on each consumed alarm
		schedule();
		return true;
	}

	private synchronized void schedule()
	{
		logger.log(Level.FINEST, "Scheduling new heartbeat with timeout {0} sec.", heartbeatRate);
		if (timerTask != null)
		{
			timerTask.cancel();
		}
		if (heartbeatRate > 0)
		{
			timerTask = new HeartbeatTimerTask();
			// The rate is in seconds and is converted to milliseconds for the timer, so a rate of
			// 30 gives a 30000 ms delay.
			timer.schedule(timerTask, heartbeatRate * 1000);
		}
	}
	
    class HeartbeatTimerTask extends TimerTask 
    {
        public void run() 
        {
        	generateHeartbeat();
        }
    }

    private synchronized void generateHeartbeat()
    {
    	HeartbeatNotification heartbeat = new HeartbeatNotification();
    	heartbeat.setMessage(heartBeatMsg);
    	getProcessingNodeManager().ready(heartbeat, this);
    	// Rescheduling after each heartbeat keeps them repeating every heartbeatRate seconds while
    	// no events arrive.
    	schedule();
    }
    
	@Override
	protected ProcessingNodeProxy createMBeanProxy() 
	{
		return new HeartbeatNodeProxy(this);
	}
	
}
