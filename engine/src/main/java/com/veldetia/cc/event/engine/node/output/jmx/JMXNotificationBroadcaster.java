/*
 * Publishes engine events as standard JMX notifications to listeners on this MBean. Each sendEvent
 * call builds a notification of type veldetia.event with the next sequence number, the event text
 * as message and the event's fields as a map in the user data; getNotificationInfo advertises that
 * same type.
 */
package com.veldetia.cc.event.engine.node.output.jmx;

import com.veldetia.cc.event.pojo.Event;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

/**
 * Default notification broadcaster for the Event Management JMX events
 * 
 *
 */
public class JMXNotificationBroadcaster extends NotificationBroadcasterSupport implements JMXNotificationBroadcasterMBean{
    /**
     * Counts per broadcaster instance: the first event sent gets 0 and the second gets 1.
     */
    private long sequenceNumber = 0;

    
    public void sendEvent(Event event){
    	
    	System.out.println("Sending Event with JMX");
        Notification notification = new Notification("veldetia.event", sequenceNumber++,System.currentTimeMillis(), event.toString());
        notification.setUserData(com.veldetia.cc.event.pojo.Notification.convertToMap((com.veldetia.cc.event.pojo.Notification) event));
		
        sendNotification(notification);
    }
    
    @Override
    public MBeanNotificationInfo[] getNotificationInfo() {
    	
    	String[] types = new String[] {"veldetia.event"};
    	
        String description = "Notification from Veldetia Event Management";
        MBeanNotificationInfo info = new MBeanNotificationInfo(types,com.veldetia.cc.event.pojo.Notification.class.getName(), description);
    
        return new MBeanNotificationInfo[] {info}; 
    }
    
    
}
