package com.veldetia.cc.event.engine.node.output;

import com.veldetia.cc.event.engine.ProcessingNode;
import com.veldetia.cc.event.engine.config.ConfigurationException;

import java.util.List;
import java.util.Properties;

/**
 * Factory interface to create output nodes and it's associated processing node objects.
 * 
 *
 */
public interface OutputNodeFactory {

	/**
	 * Method to create the processing node and attach any helper nodes required
	 * @param properties
	 * @return
	 * @throws ConfigurationException 
	 */
	public List<ProcessingNode> createNodes(Properties properties) throws ConfigurationException;
	
	/**
	 * Name of the property that is expected to define the node name on factory creation
	 */
	public static final String NODE_NAME_PROPERTY_NAME = "name";
	
}
