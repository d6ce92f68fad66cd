/*
 * Creates the EM10ProtocolInputNode and maps it as the consumer of a socket resource on the port
 * from the em10port parameter, or on 2005 when that parameter is absent. A socket resource factory
 * failure is logged and rethrown as ConfigurationException.
 */
package com.veldetia.cc.event.engine.node.input.em10;

import com.veldetia.cc.event.engine.Dispatcher;
import com.veldetia.cc.event.engine.config.ConfigurationException;
import com.veldetia.cc.event.engine.resource.Consumer;
import com.veldetia.cc.event.engine.resource.ResourceManager;
import com.veldetia.cc.event.engine.resource.SocketResourceFactoryException;
import com.veldetia.cc.event.engine.xmlconfig.NodeContentHandlerBase;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EM10ProtocolInputNodeContentHandler extends NodeContentHandlerBase {
    public static final String XML_NAMESPACE = "EM10_INPUT";
    public static final String PORT_GRC_NAME = "em10port";

    public static final int DEFAULT_PORT = 2005;

    private static final Logger logger = Logger.getLogger(EM10ProtocolInputNodeContentHandler.class.getName());

    public EM10ProtocolInputNodeContentHandler(final String nodeName) throws ConfigurationException {
        // The node must be set first, because mapSocketResource reads it back through
        // getProcessingNode.
        setProcessingNode(new EM10ProtocolInputNode(nodeName));

        String portStr = Dispatcher.getCurrentInstance().getParameter(PORT_GRC_NAME);
        // A non-numeric value makes parseInt throw NumberFormatException, which propagates out of
        // this constructor.
        int port = portStr != null ? Integer.parseInt(portStr) : DEFAULT_PORT;

        try {
            // mapSocketResource declares no exceptions, so SocketResourceFactoryException is
            // unchecked and comes from the resource mapping call.
            mapSocketResource(port);
        } catch(SocketResourceFactoryException e) {
            logger.log(Level.SEVERE, "Failed to open server socket on port " + port, e);
            throw new ConfigurationException("Failed to initialise input node", e);
        }

    }

    private void mapSocketResource(int port) {
        Properties connection = new Properties();
        // The port is stored as a string under socket.port. For example, the default gives "2005".
        connection.setProperty("socket.port", port + "");
        // The cast holds because EM10ProtocolInputNode implements Consumer<Socket>, which makes
        // the node the receiver of accepted sockets.
        ResourceManager.mapResource((Consumer) getProcessingNode(), connection);
    }

}
