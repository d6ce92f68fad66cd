package com.veldetia.cc.event.engine.xmlconfig;

import com.veldetia.cc.event.engine.ProcessingNode;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the content handlers that create and configure a processing node from its
 * <code>&lt;node&gt;</code> element. The elements inside the node element are handed to the handler.
 */
public class NodeContentHandlerBase extends DefaultHandler implements NodeContentHandler {

  /**
   * Null until a subclass sets it; the reader adds the node to the manager on unregister only when
   * it is not null.
   */
  private ProcessingNode processingNode;

  /**
   * Handlers are registered for the node element that created them, not for a name space.
   *
   * @return null
   */
  public String getNamespaceURI() {
    return null;
  }

  public ProcessingNode getProcessingNode() {
    return processingNode;
  }

  public void setProcessingNode(ProcessingNode processingNode) {
    this.processingNode = processingNode;
  }

}
