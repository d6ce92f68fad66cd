package com.veldetia.cc.event.engine.node.input.ad18;

import com.veldetia.cc.event.engine.Dispatcher;
import com.veldetia.cc.event.engine.config.ConfigurationException;
import com.veldetia.cc.event.engine.resource.Consumer;
import com.veldetia.cc.event.engine.resource.ResourceManager;
import com.veldetia.cc.event.engine.resource.SocketResourceFactoryException;
import com.veldetia.cc.event.engine.xmlconfig.NodeContentHandlerBase;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Configuration content handler which 
 * constructs and configures the AD18ProtocolInputNode.
 */
public class AD18ProtocolInputNodeContentHandler extends NodeContentHandlerBase {
	public static final String XML_NAMESPACE = "AD18_INPUT";
	public static final String PORT_GRC_NAME = "ad19port";
	public static final int DEFAULT_PORT = 2000;

	private Logger logger;
	
	/**
	 * Constructs a content handler and sets the processing node inside the base class.
	 * Also configures and enables the socket resource needed for the node to receive 
	 * notifications from other systems.
	 * 
	 * @param nodeName name of the node
	 * @throws ConfigurationException
	 */
	public AD18ProtocolInputNodeContentHandler(String nodeName) throws ConfigurationException {
		logger = Logger.getLogger(AD18ProtocolInputNodeContentHandler.class.getName());
		
		setProcessingNode(new AD18ProtocolInputNode(nodeName));
		String portStr = Dispatcher.getCurrentInstance().getParameter(PORT_GRC_NAME);
		// A value that is not an integer throws NumberFormatException, which is not wrapped in
		// ConfigurationException.
		int port = portStr != null ? Integer.parseInt(portStr) : DEFAULT_PORT;
		
		try {
			// SocketResourceFactoryException must be unchecked, because mapSocketResource declares
			// no exceptions.
			mapSocketResource(port);
		}
		catch(SocketResourceFactoryException srfe) {
			logger.log(Level.SEVERE, "Failed to open server socket on port " + port, srfe);
			throw new ConfigurationException("Failed to initialise input node", srfe);
		}
	}
	
	private void mapSocketResource(int port) {
		Properties connection = new Properties();
		// The port is handed to the resource manager as a string property.
		connection.setProperty("socket.port", port+"");
		// The node must implement Consumer, or the cast throws ClassCastException.
		ResourceManager.mapResource((Consumer<?>)getProcessingNode(), connection);
	}
}
