package com.veldetia.cc.event.engine.xmlconfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Checks whether the event containers configuration contains cycles, that is cases when data
 * processed by ProcessingNode might be passed back as input of the same processing node.
 */
public final class GraphChecker {

  private static class Node {

    private String name;

    private Set<Node> predecessors = new HashSet<Node>();

    private Set<Node> successors = new HashSet<Node>();

    private Set<Node> duplicatePredecessors = new HashSet<Node>();

    private Node(String name) {
      this.name = name;
    }

    private String getName() {
      return name;
    }


    private void addPredecessor(Node predecessor) {

      if (predecessors.contains(predecessor)) {
        duplicatePredecessors.add(predecessor);
      }
      predecessors.add(predecessor);
    }

    /**
     * Equality and hash rest on the name alone, so get() and the set operations treat two Node
     * objects with the same name as one node.
     */
    public int hashCode() {
      return getName().hashCode();
    }

    public boolean equals(Object object) {
      return ((Node) object).getName().equals(this.getName());
    }

    private Set<Node> getPredecessors() {
      return predecessors;
    }


    private Set<Node> getSuccessors() {
      return successors;
    }


    private Set<Node> getDuplicatePredecessors() {
      if (duplicatePredecessors == null) {
        duplicatePredecessors = new HashSet<>();
      }
      return duplicatePredecessors;
    }

    private void addPredecessors(Set<Node> predecessors) {
      for (Node pred : predecessors) {
        addPredecessor(pred);
      }
    }

    public String toString() {
      return getName();
    }

  }

  /**
   * Returns the node for the name, creating and registering it on first use. A child that is never
   * a key of the graph still becomes a node.
   */
  private static Node get(String nodeName, Map<String, Node> map) {
    Node res = map.get(nodeName);
    if (res == null) {
      res = new Node(nodeName);
      map.put(nodeName, res);
    }
    return res;
  }

  /**
   * Returns a new set, so the loops in getNodes never iterate a set they are changing.
   */
  private static Set<Node> union(Set<Node> set, Node elem) {
    Set<Node> res = new HashSet<Node>();
    res.addAll(set);
    res.add(elem);
    return res;
  }


  private static Set<Node> intersect(Set<Node> set1, Set<Node> set2) {

    Set<Node> res = new HashSet<Node>();
    Iterator<Node> it = set1.iterator();
    Node key = null;
    while (it.hasNext()) {
      key = it.next();

      if (set2.contains(key)) {
        res.add(key);
      }
    }
    return res;
  }

  /**
   * Keeps a transitive closure as edges are added: every node knows all nodes upstream and
   * downstream of it. A predecessor added to a node that already has it is recorded as a
   * duplicate, so a node reached from the same ancestor along two paths is reported as well as a
   * cycle.
   */
  private static Map<String, Node> getNodes(Map<String, Set<String>> graph) {

    Map<String, Node> nodes = new HashMap<String, Node>();
    for (String parentName : graph.keySet()) {
      Node parent = get(parentName, nodes);
      Set<String> children = graph.get(parentName);
      for (String childName : children) {
        Node child = get(childName, nodes);
        Set<Node> successors = union(child.getSuccessors(), child);
        // Example: after a->b, the edge b->a gives successors {a,b} and predecessors {a,b}. Their
        // intersection {a,b} is the cycle.
        Set<Node> predecessors = union(parent.getPredecessors(), parent);
        Set<Node> intersect = intersect(predecessors, successors);
        for (Node node : successors) {
          node.addPredecessors(predecessors);
        }
        for (Node node : predecessors) {
          node.getSuccessors().addAll(successors);
        }
        // A non-empty intersection means a node is both upstream of the parent and downstream of
        // the child, which closes a loop.
        for (Node node : intersect) {
          node.getDuplicatePredecessors().addAll(intersect);
        }
      }
    }
    return nodes;
  }

  /**
   * Only nodes with duplicates get an entry, so an empty map, as for an empty graph, means nothing
   * was found.
   */
  private static Map<String, Set<String>> formulate(Map<String, Node> nodes) {

    Map<String, Set<String>> map = new HashMap<String, Set<String>>();
    Iterator<String> it = nodes.keySet().iterator();
    String name = null;
    Node node = null;
    while (it.hasNext()) {
      name = it.next();
      node = nodes.get(name);
      Set<String> set = new HashSet<String>();
      Iterator<Node> it2 = node.getDuplicatePredecessors().iterator();
      while (it2.hasNext()) {
        set.add(it2.next().getName());
      }
      if (!set.isEmpty()) {
        map.put(name, set);
      }
    }
    return map;
  }

  /**
   * Checks if there are cycles in the graph defined by the parameter.
   * 
   * @param graph a map defining the whole graph, where each entry is a map between a parent node name and
   *          its children names. The returned map contains the nodes causing the cycle and the nodes connected to
   *          them in a cycle.
   * @return the node names of nodes in a cycle.
   */
  public static Map<String, Set<String>> check(Map<String, Set<String>> graph) {
    Map<String, Node> nodes = getNodes(graph);
    return formulate(nodes);
  }
}
