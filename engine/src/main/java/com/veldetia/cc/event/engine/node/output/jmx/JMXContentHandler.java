/*
 * Builds JMX output nodes for the engine, either from a node name or from configuration
 * properties. createNodes names the node from the "name" property, initialises it so the shared
 * broadcaster MBean gets registered, and passes it to OutputNodeUtil, which may place severity
 * filter and heartbeat nodes before it in the returned list.
 */
package com.veldetia.cc.event.engine.node.output.jmx;

import com.veldetia.cc.event.engine.EventManagementException;
import com.veldetia.cc.event.engine.ProcessingNode;
import com.veldetia.cc.event.engine.config.ConfigurationException;
import com.veldetia.cc.event.engine.node.output.OutputNodeFactory;
import com.veldetia.cc.event.engine.node.output.OutputNodeUtil;
import com.veldetia.cc.event.engine.xmlconfig.NodeContentHandlerBase;

import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * jmx Content handler
 * 
 *
 */
public class JMXContentHandler extends NodeContentHandlerBase implements OutputNodeFactory {

	private Logger logger = Logger.getLogger(getClass().getCanonicalName());

	public JMXContentHandler() {

	}

	/**
	 * The node is initialised before setProcessingNode, so a registration failure surfaces as
	 * EventManagementException and no processing node is set.
	 */
	public JMXContentHandler(String nodeName) throws EventManagementException {
		JMXOutputNode pn = new JMXOutputNode(nodeName);
		pn.initialise();
		setProcessingNode(pn);
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.veldetia.cc.event.engine.node.output.OutputNodeFactory#createNodes
	 * (java.util.Properties)
	 */
	@Override
	public List<ProcessingNode> createNodes(Properties properties) throws ConfigurationException {
		System.out.println("Creating JMX node...");
		// A missing "name" property yields a node called "Unknown".
		JMXOutputNode node = new JMXOutputNode(properties.getProperty(NODE_NAME_PROPERTY_NAME, "Unknown"));						
		
		try {
			node.initialise();
		} catch (Exception e) {
			// createNodes declares only ConfigurationException, so any initialise failure is
			// wrapped in one.
			throw new ConfigurationException("Failed to initialise JMXOutputNode", e);
		}

		// The JMX node is always last; a filter and then a heartbeat node come first when
		// "severity" or a positive "heartbeat_interval" is configured.
		return OutputNodeUtil.propertiesToNodes(properties, node);
	}
	
}
