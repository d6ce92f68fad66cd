package com.veldetia.cc.event.engine.xmlconfig;

import com.veldetia.cc.event.engine.ProcessingNodeManager;
import com.veldetia.cc.event.engine.config.ConfigurationException;

import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the node graph from XML. A {@link NodeContentHandlerConstructor} sees every element and creates
 * the content handler of each <code>&lt;node&gt;</code>; the elements inside a node element are handed to
 * the handler registered for it. When a node element ends, the handler's node is added to the manager;
 * at the end of the document the manager links the nodes.
 */
public class XMLConfigurationReader extends DefaultHandler {

  private static final Logger logger = Logger.getLogger(XMLConfigurationReader.class.getName());

  private ProcessingNodeManager manager;

  private NodeContentHandlerConstructor constructor;

  private NodeContentHandler registered;

  public void read(ProcessingNodeManager manager, URI configuration) throws ConfigurationException {
    this.manager = manager;
    this.constructor = new NodeContentHandlerConstructor(this);
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      // Namespace awareness makes the parser fill uri and localName for the handlers.
      factory.setNamespaceAware(true);
      factory.newSAXParser().parse(configuration.toString(), this);
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Failed to read node graph from " + configuration, e);
      throw new ConfigurationException("Failed to read node graph from " + configuration + ": " + e.getMessage(), e);
    }
    // Linking waits for the end so that a node can name nodes defined later in the file.
    manager.link(constructor.getLinkedNames());
  } // read

  /**
   * Hands the elements that follow to the handler, until it is unregistered.
   */
  public void register(NodeContentHandler handler) {
    // Only one handler at a time; a second register replaces the first without adding its node.
    registered = handler;
  }

  /**
   * Stops handing elements to the handler, and adds its node, if it has one, to the manager.
   */
  public void unregister(NodeContentHandler handler) {
    if (handler.getProcessingNode() != null) {
      manager.add(handler.getProcessingNode());
    }
    // Clears the slot whichever handler is passed.
    registered = null;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
    // The registered handler sees the element before the constructor. A handler the constructor
    // registers during this call therefore gets only the elements after this start tag.
    if (registered != null) {
      registered.startElement(uri, localName, qName, attrs);
    }
    constructor.startElement(uri, localName, qName, attrs);
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    // Here too the handler goes first, so it still receives the end tag if the constructor
    // unregisters it in this call.
    if (registered != null) {
      registered.endElement(uri, localName, qName);
    }
    constructor.endElement(uri, localName, qName);
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    // Text outside a registered handler is dropped.
    if (registered != null) {
      registered.characters(ch, start, length);
    }
  }

} // class XMLConfigurationReader
