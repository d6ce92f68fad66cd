package com.veldetia.cc.event.engine.node.output;

import com.veldetia.cc.event.engine.Dispatcher;
import com.veldetia.cc.event.engine.ProcessingNode;
import com.veldetia.cc.event.engine.config.ConfigurationException;
import com.veldetia.cc.event.engine.heartbeat.HeartbeatNode;
import com.veldetia.cc.event.engine.node.filter.FilterNode;
import com.veldetia.cc.event.engine.node.filter.SimpleSeverityFilter;
import com.veldetia.cc.event.pojo.AlarmSeverity;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Util methods for creating nodes related to output nodes
 * 
 *
 */
public class OutputNodeUtil {
	
	private final static Logger logger = Logger.getLogger(OutputNodeUtil.class.getName());

	/**
	 * Creates "satellite" nodes from from given properties for the output node.
	 * Returns a list where the last element is the given output node; it may be preceded by filter and/or heartbeat nodes.
	 * 
	 * @param properties
	 * @param outputNode
	 * @return
	 * @throws ConfigurationException
	 */
	public static List<ProcessingNode> propertiesToNodes(Properties properties, ProcessingNode outputNode) throws ConfigurationException {		
	
		// Order is filter, then heartbeat, then the output node itself, which is always the last
		// element; either satellite is left out when its factory returns null.
		List<ProcessingNode> nodeList = new ArrayList<ProcessingNode>();
		
		FilterNode filterNode = createFilterNode(properties, outputNode);
		if (filterNode != null) {
			filterNode.setName(outputNode.getName() + " Filter");
			nodeList.add(filterNode);
		}
		
		HeartbeatNode heartbeatNode = OutputNodeUtil.createHeartbeatNode(properties, outputNode);
		if  (heartbeatNode != null) {				
			heartbeatNode.setName(outputNode.getName() + " Heartbeat");				
			nodeList.add(heartbeatNode);
		}
	
		nodeList.add(outputNode);
		
		return nodeList;
	}
	

	/**
	 * Creates a filter node from the given properties for the outputNode. If configuration property is not set, returns null.<br>
	 * <br>
	 * Currently only defines a single (severity based) filter.
	 * 
	 * Input parameters in Properties parameter:<br>
	 * <ul>
	 * 	<li>severity: Severity value defining the filtering threshold, e.g. 'info'. All incoming events having
	 * 		severity value below that are discarded.</li>
	 * </ul>
	 * 
	 * @param properties Properties containing configuration parameters
	 * @param outputNode ProcessingNode whose name is used for the filter
	 * @return constructed FilterNode object
	 */
	public static FilterNode createFilterNode(Properties properties, ProcessingNode outputNode) {
		
		String severity = properties.getProperty("severity");
		
		// An absent severity property means no filter node at all, not a default threshold.
		if (severity == null) {
			logger.log(Level.FINEST, "No severity filter configured for {0}", outputNode.getName());
			return null;		
		}

		logger.log(Level.FINEST, "Creating severity ({0}) for {1}", new Object[] { severity, outputNode.getName() });
		
		AlarmSeverity alarmSeverity;
		try {
			// Upper-casing lets a configured value such as "info" match the constant INFO. Any
			// value that matches no constant falls back to INFO instead of failing configuration.
			alarmSeverity = AlarmSeverity.valueOf(severity.toUpperCase());					
		}
		catch (Exception e) {
			logger.log(Level.WARNING, "GRC parameter severity for {0} configured with invalid value - [{1}]. Defaulting severity filter to INFO.", 
					new Object[] {outputNode.getName(), severity });
			alarmSeverity = AlarmSeverity.INFO;
		}
		
		FilterNode filterNode = new FilterNode();
		SimpleSeverityFilter filter = new SimpleSeverityFilter(outputNode.getName() + " Severity Filter");
		filter.setAlarmSeverity(alarmSeverity);
		
		filterNode.addFilter(filter);				
		
		// filter registered as a mbean
		try {
			// A registration failure is only logged, and the filter node is still returned and
			// used.
			Dispatcher.getCurrentInstance().registerMBean(filter);				
		} catch (Exception e) {			
			logger.log(Level.WARNING, "Failed to register filter as MBean", e);
		}			
		
		return filterNode;
	}

	/**
	 * Creates a heartbeat node from the given properties for the outputNode. If configuration property is not set, returns null.<br>
	 * <br>
	 * Input parameters in Properties parameter:<br>
	 * <ul>
	 * 	<li>heartbeat_interval: Long value, gives the interval for sending heartbeat events in seconds.
	 * 		Value 0 (or negative) meaning no heartbeats.</li>
	 *  <li>heartbeat_message: Text message, which is added in each heartbeat event generated.
	 *  	For user information purpose. Optional.</li>
	 * </ul>
	 * 
	 * @param properties Properties containing configuration parameters
	 * @param outputNode ProcessingNode whose name is used in logging
	 * @return constructed HeartbeatNode object
	 * @throws ConfigurationException when heartbeat interval value is not interpreted as a long value.
	 */
	public static HeartbeatNode createHeartbeatNode(Properties properties, ProcessingNode outputNode) throws ConfigurationException {
		
		String heartbeat = properties.getProperty("heartbeat_interval");
		
		if (heartbeat == null) {
			return null;
		}
		
		long heartbeatInterval = 0;
		try {
			// A non-numeric value such as "10s" stops node creation with a ConfigurationException,
			// unlike an invalid severity, which only warns.
			heartbeatInterval = Long.parseLong(heartbeat);
		} catch (NumberFormatException e) {
			throw new ConfigurationException("Heartbeat interval is not a number", e);		
		}
		
		// For example, "0" or "-5" yields null, so no heartbeat node is added to the list; "60"
		// gives a 60 second heartbeat.
		if (heartbeatInterval <= 0) {
			logger.finest("Heartbeat interval is 0 or negative. Heartbeat is disabled.");
			return null;
		}

		logger.log(Level.INFO, "Heartbeat interval set to {0}seconds for {1}", new Object[] {heartbeatInterval, outputNode.getName()});

		HeartbeatNode heartbeatNode = new HeartbeatNode();
		heartbeatNode.setHeartbeatRate(heartbeatInterval);
		
		String heartBeatMsg = properties.getProperty("heartbeat_message");
		// The message is set only when the property is present; otherwise the node keeps whatever
		// it already holds.
		if (heartBeatMsg != null) {
			heartbeatNode.setHeartBeatMsg(heartBeatMsg);
		}
	
		return heartbeatNode;
	}}
