/*
 * Forwards engine events of type NOTIFICATION to JMX listeners. Every instance shares one static
 * broadcaster, which initialise registers with the platform MBean server under a fixed object name
 * that does not include the node name, so later nodes find it already registered and reuse it.
 * JMXContentHandler calls initialise before handing the node out.
 */
package com.veldetia.cc.event.engine.node.output.jmx;

import com.veldetia.cc.event.engine.EventManagementException;
import com.veldetia.cc.event.engine.ProcessingNodeBase;
import com.veldetia.cc.event.engine.ProcessingNodeException;
import com.veldetia.cc.event.engine.node.output.OutputProcessingNode;
import com.veldetia.cc.event.pojo.Event;
import com.veldetia.cc.event.pojo.EventType;

import java.lang.management.ManagementFactory;
import java.util.logging.Level;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * jmx event dispatcher
 * 
 *
 */
public class JMXOutputNode extends ProcessingNodeBase implements OutputProcessingNode {

	/**
	 * Constructor with the given node name
	 */
	 public JMXOutputNode(String name) {
		super(name);
	}

	 /**
	  * Static, so every JMX output node sends through the single MBean registered in initialise.
	  */
	 static JMXNotificationBroadcaster broadcaster = new JMXNotificationBroadcaster();
	
	 public void initialise() throws EventManagementException{	
		
		
		try{  
				
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			String name = "com.veldetia.cc.event:type=OutputNode,name=JMX Output Node,group=output";
			ObjectName oname = new ObjectName(name);
			
			// Because every node uses the same name, this check lets a second node's initialise
			// pass instead of failing as already registered.
			if (!server.isRegistered(oname)) {
				server.registerMBean(broadcaster, oname);
			}
			
		}  
		 catch(Exception ex){  
			 logger.log(Level.WARNING, "Exception caught while registering JMXNotificationBroadcasterMBean");
			 
			 // Any failure, such as a rejected registration, is rethrown wrapped as
			 // EventManagementException.
			 throw new EventManagementException("Failed to register mbean", ex);  
		 }  
		
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.veldetia.cc.event.engine.ProcessingNodeBase#handleEvent(com.veldetia.cc
	 * .event.pojo.Event)
	 */
	@Override
	protected boolean handleEvent(Event event) throws ProcessingNodeException {
		
		// Other event types are not broadcast, but they still return true.
		if(event.getEventType() == EventType.NOTIFICATION){
			broadcaster.sendEvent(event);
		}
		return true;
	}

}
