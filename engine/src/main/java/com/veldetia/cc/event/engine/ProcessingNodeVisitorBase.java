package com.veldetia.cc.event.engine;

import java.util.Collection;

/**
 * Base implementation for ProcessingNodeVisitor interface.
 */
public abstract class ProcessingNodeVisitorBase implements ProcessingNodeVisitor {

  /**
   * {@inheritDoc}
   */
  public void visitAll(Collection<ProcessingNode> nodes) {
    // Nodes are handed on in the collection's iteration order; an empty collection visits nothing.
    for (ProcessingNode node : nodes) {
      node.accept(this);
    }
  } // visitAll

} // ProcessingNodeVisitorBase
