/*
 * Builds and configures SNMPOutputNode instances by two routes. As a SAX handler, it turns
 * SNMP:connection elements into targets and SNMP:session elements into the protocol version. As an
 * output node factory, it reads host, port, version and clear_alarm from Properties. Both routes
 * accept only snmpv1 and snmpv2c, and both finish by calling initialise on the node, which opens
 * its SNMP session. Failures surface as SAXException on the XML route and as
 * ConfigurationException on the Properties route.
 */
package com.veldetia.cc.event.node.output.ad18.snmp;

import com.veldetia.cc.event.engine.ProcessingNode;
import com.veldetia.cc.event.engine.config.ConfigurationException;
import com.veldetia.cc.event.engine.node.output.OutputNodeFactory;
import com.veldetia.cc.event.engine.node.output.OutputNodeUtil;
import com.veldetia.cc.event.engine.xmlconfig.NodeContentHandlerBase;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handles SNMP output node XML configuration.
 */
public class SNMPContentHandler extends NodeContentHandlerBase implements OutputNodeFactory {
    /**
     * Logger.
     */
    private static final Logger logger = Logger.getLogger(SNMPContentHandler.class.getName());

    /**
     * Default constructor.
     */
    public SNMPContentHandler() { }
    /**
     * Creates a new SNMP content handler instance.
     *
     * @param nodeName  node's name
     */
    public SNMPContentHandler(String nodeName) {
        // startElement casts getProcessingNode() to SNMPOutputNode, so the XML route relies on the
        // node created here.
        setProcessingNode(new SNMPOutputNode(nodeName));
    }
    /**
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    public void startElement(String uri, String localName, String qName,
            Attributes atts) throws SAXException {
        // Every exception from either branch is caught below and rethrown as one SAXException that
        // wraps it. This includes the SAXException thrown for an unsupported version and parse
        // errors on port or version.
        try {
            if (qName.equals("SNMP:connection")) {
                SNMPOutputNode node = (SNMPOutputNode) getProcessingNode();
                String host = atts.getValue("host");
                // A missing or non-numeric port attribute makes parseInt throw
                // NumberFormatException, which ends up as a SAXException.
                int port = Integer.parseInt(atts.getValue("port"));

                node.addTarget(host, port);
            } else if (qName.equals("SNMP:session")) {
                SNMPOutputNode node = (SNMPOutputNode) getProcessingNode();
                // valueOf needs the exact enum constant name, such as "snmpv2c". Any other text,
                // or a missing attribute, throws and is reported as a configuration failure.
                SNMPVersion version = SNMPVersion.valueOf(atts.getValue("version"));

                if (version == SNMPVersion.snmpv1 || version == SNMPVersion.snmpv2c) {
                    node.setSnmpVersion(version);
                } else {
                    logger.log(Level.WARNING, "Unsupported SNMP version: {0}", atts.getValue("version"));
                    throw new SAXException("Unsupported SNMP version: " + atts.getValue("version"));
                }

                // initialise closes any session already open and opens a new one. Targets and
                // version are read on each event, so connection elements that come after this
                // still take effect.
                node.initialise();
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception caught while configuring SNMP output node", e);
            throw new SAXException("Failed to configure SNMP output node", e);
        }
    }
    /**
     * @see com.veldetia.cc.event.engine.node.output.OutputNodeFactory#createNodes(java.util.Properties)
     */
    public List<ProcessingNode> createNodes(Properties properties) throws ConfigurationException {
        logger.log(Level.FINEST, "Creating SNMP node");

        SNMPOutputNode node = new SNMPOutputNode();
        // A missing node name falls back to "Unknown" instead of failing, unlike host, port and
        // version, which are all required.
        node.setName(properties.getProperty(NODE_NAME_PROPERTY_NAME, "Unknown"));

        String host = properties.getProperty("host");
        if (host == null) {
            throw new ConfigurationException("Parameter [host] not defined");
        }

        String portStr = properties.getProperty("port");
        if (portStr == null) {
            throw new ConfigurationException("Parameter [port] not defined");
        }
        int port = 0;
        try {
            port = Integer.parseInt(portStr);
        } catch (NumberFormatException e) {
            throw new ConfigurationException("Parameter [port] is not a number " + portStr, e);
        }
        // The factory route registers exactly one target. An unparsable host/port combination
        // throws ConfigurationException from addTarget.
        node.addTarget(host, port);

        if (properties.getProperty("version") == null) {
            throw new ConfigurationException("Parameter [version] not defined");
        }
        SNMPVersion version;
        try {
            // Unlike startElement, this route checks the version text for null first, because
            // Enum.valueOf throws NullPointerException rather than IllegalArgumentException on
            // null.
            version = SNMPVersion.valueOf(properties.getProperty("version"));
        } catch (IllegalArgumentException e) {
            throw new ConfigurationException("Unsupported SNMP version: " + properties.getProperty("version"), e);
        }

        // snmpv3 is a valid enum name but is rejected here, since handleEvent only builds v1 and
        // v2c PDUs.
        if (version == SNMPVersion.snmpv1 || version == SNMPVersion.snmpv2c) {
            node.setSnmpVersion(version);
        } else {
            logger.log(Level.WARNING, "Unsupported SNMP version: {0}", properties.getProperty("version"));
            throw new ConfigurationException("Unsupported SNMP version: " + properties.getProperty("version"));
        }

        // clear_alarm is optional and compared ignoring case. "YES" enables sending clear
        // acknowledgements, while "no" or no value leaves them disabled, and any other text fails.
        String clearAlarm = properties.getProperty("clear_alarm");
        if (clearAlarm != null) {
            if (!"yes".equalsIgnoreCase(clearAlarm) && !"no".equalsIgnoreCase(clearAlarm)) {
                throw new ConfigurationException("Parameter [clear_alarm] must be set to either \"yes\" or \"no\" only.");
            } else if ("yes".equalsIgnoreCase(clearAlarm)) {
                node.setClearAckEnabled(true);
            }
        }
        // The session is opened only after all validation passes, so a rejected configuration
        // never creates a session.
        node.initialise();

        return OutputNodeUtil.propertiesToNodes(properties, node);
    }
}
