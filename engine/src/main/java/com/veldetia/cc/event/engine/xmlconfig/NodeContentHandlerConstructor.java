package com.veldetia.cc.event.engine.xmlconfig;

import com.veldetia.cc.event.engine.ProcessingNode;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Instantiates the content handler of each configured node by its class name, registers it with the
 * configuration reader and collects the read/write links between the nodes.
 */
public class NodeContentHandlerConstructor extends NodeContentHandlerBase {

  private XMLConfigurationReader xmlConfigurationReader;

  /**
   * Name of the most recent node element; it is not cleared at that node's end.
   */
  private String nodeName;

  private NodeContentHandler nodeContentHandler;

  /**
   * Keeps the links between the processing nodes. The key of the map contains the name of the node the data
   * comes from, the value in the map contains the names of the nodes the data is passed to.
   */
  private Map<String, Set<String>> links = new HashMap<String, Set<String>>();


  private static final Logger logger = Logger.getLogger(NodeContentHandlerConstructor.class.getName());


  /**
   * Creates a new NodeContentHandlerConstructor instance
   */
  public NodeContentHandlerConstructor(XMLConfigurationReader xmlConfigurationReader) {
    this.xmlConfigurationReader = xmlConfigurationReader;
  }

  public ProcessingNode createProcessingNode(String name) {
    return null;
  }

  private static final boolean equal(Object o1, Object o2) {
    // Null-safe, so a null local name matches nothing.
    return (o1 == o2) || (o1 != null && o2 != null && o1.equals(o2));
  }

  /**
   * Repeated links collapse into one because the children are kept in a set.
   */
  private void link(String nodeParentName, String nodeChildName) {
    Set<String> children = links.get(nodeParentName);
    if (children == null) {
      children = new HashSet<String>();
      links.put(nodeParentName, children);
    }
    children.add(nodeChildName);
  }

  /** {@inheritDoc}. */
  @Override
  public void startElement(String namespaceURI, String localName, String qName, Attributes attrs)
    throws SAXException {

    if (equal(localName, "node")) {

      String className = attrs.getValue("class");
      try {
        Class<?> nodeClass = Class.forName(className);
        // Only a public constructor with a single String parameter is found here; any other
        // signature ends in the SAXException below.
        Constructor<?> nodeConstructor = nodeClass.getConstructor(String.class);

        // Set before instantiation so that later write and read elements link to this node.
        nodeName = attrs.getValue("name");
        // The class must implement NodeContentHandler and have a public constructor taking one
        // String; the node name is passed to it.
        nodeContentHandler = (NodeContentHandler) nodeConstructor.newInstance(nodeName);

      } catch (ClassNotFoundException cnfe) {
        logger.log(Level.SEVERE, "Class not found: {0}", className);
        throw new SAXException("Class not found:" + className, cnfe);
      } catch (NoSuchMethodException nsme) {
        logger.log(Level.SEVERE, "Constructor not found for class: {0}", className);
        throw new SAXException("Constructor not found for class:" + className, nsme);
      } catch (InstantiationException ie) {
        logger.log(Level.SEVERE, "Failed to instantiate the node class: {0}", className);
        throw new SAXException("Failed to instantiate the node class:" + className, ie);
      } catch (IllegalAccessException iae) {
        logger.log(Level.SEVERE, "Illegal access to constructor of class: {0}", className);
        throw new SAXException("Illegal access to constructor of class:" + className, iae);
      } catch (InvocationTargetException ite) {
        logger.log(Level.SEVERE, "Failed to invoke the constructor for class: {0}", className);
        throw new SAXException("Failed to invoke the constructor for class:" + className, ite);
      }
      // Stays registered until the matching end of the node element.
      xmlConfigurationReader.register(nodeContentHandler);

    }
    else if (equal(localName, "write")) {
      String nameWrite = attrs.getValue("nodeName");
      // A write sends data from the current node to the named one.
      link(nodeName, nameWrite);
    } else if (equal(localName, "read")) {
      String nameRead = attrs.getValue("nodeName");
      // A read takes data from the named node into the current one, so the link is reversed.
      link(nameRead, nodeName);
    }

  }

  /** {@inheritDoc}. */
  @Override
  public void endElement(String URI, String localName, String qName) throws SAXException {
    if (equal(localName, "node")) {
      xmlConfigurationReader.unregister(nodeContentHandler);
    }
  }

  /**
   * Returns all discovered names (defined in node child elements) so far
   * 
   * @return the Map with names populated in this pass.
   */
  public Map<String, Set<String>> getLinkedNames() {
    // The live map is returned, so later links show up in it.
    return links;
  }

}
