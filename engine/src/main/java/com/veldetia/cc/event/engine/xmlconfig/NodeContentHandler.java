package com.veldetia.cc.event.engine.xmlconfig;

import com.veldetia.cc.event.engine.ProcessingNode;

import org.xml.sax.ContentHandler;

/**
 * ContentHandler for handling the content when reading the configuration of a single processing node.
 */
public interface NodeContentHandler extends ContentHandler {

  /**
   * Gives the name space URI that this content handler will be registered with.
   * 
   * @return the name space URI.
   */
  public String getNamespaceURI();

  /**
   * Gives the ProcessingNode object read by this content handler.
   * 
   * @return the processing node read by this handler.
   */
  public ProcessingNode getProcessingNode();

}
