package com.veldetia.cc.event.engine;

import java.util.Collection;

/**
 * <p>
 * This interface is used to define functionality that is performed on a graph
 * of {@link ProcessingNode}s.
 * </p>
 * <p>
 * A visitor is set in the chain using the accept method. In the accept method,
 * the visitors visit method is called in the node, after which, the
 * visitAll(Set) is called, the visitor is then passed forward in the graph.
 * This way the depth-first search method is emulated.
 * </p>
 * 
 */
public interface ProcessingNodeVisitor {

  /**
   * Performs its functionality for a given node.
   * 
   * @param node
   *            The node functionality is executed on
   */
  public void visit(ProcessingNode node);

  /**
   * Applies the visitor to all the nodes in the set.
   * 
   * @param nodes
   *            The set of nodes
   */
  public void visitAll(Collection<ProcessingNode> nodes);

}
