/*
 * Event typed HEARTBEAT and stamped with the time it is constructed; HeartbeatNode then sets its
 * message.
 */
package com.veldetia.cc.event.engine.heartbeat;

import com.veldetia.cc.event.pojo.Event;
import com.veldetia.cc.event.pojo.EventType;

import java.util.Date;

public class HeartbeatNotification extends Event
{

	public HeartbeatNotification() 
	{
		setEventType(EventType.HEARTBEAT);
		setGenerationTime(new Date());
	}

}
