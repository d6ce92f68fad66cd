/*
 * Carries a JMX notification of type com.veldetia.event together with the engine Event it came
 * from, so a local listener can read the original object and not just the message text.
 */
package com.veldetia.cc.event.engine.node.output.jmx;

import com.veldetia.cc.event.pojo.Event;

import javax.management.Notification;

/**
 * Core notification class for JMX transport.
 * 
 *
 */
public class JMXNotification extends Notification {

	private static final long serialVersionUID = 535176054565814134L;

	public static final String EVENT_MANAGEMENT_EVENT = "com.veldetia.event";

	/**
	 * Kept beside the message text; stays null when null is passed in.
	 */
	private Event origEvent = null;

	public JMXNotification(Object source, long sequenceNumber, long timeStamp, String msg, Event origEvent) {
		super(EVENT_MANAGEMENT_EVENT, source, sequenceNumber, timeStamp, msg);
		this.origEvent = origEvent;
	}

	public Event getOrigEvent() {
		return origEvent;
	}
	
	public void setOrigEvent(Event origEvent) {
		this.origEvent = origEvent;
	}
}
