package com.veldetia.cc.event.engine;

import com.veldetia.cc.event.engine.config.ConfigurationException;
import com.veldetia.cc.event.engine.config.GRCUtil;
import com.veldetia.cc.event.engine.node.output.OutputNodeFactory;
import com.veldetia.cc.event.engine.xmlconfig.GraphChecker;
import com.veldetia.cc.event.engine.xmlconfig.XMLConfigurationReader;
import com.veldetia.cc.event.pojo.Event;
import com.veldetia.cs.grc.GRCParam;
import com.veldetia.cs.grc.GRCSection;
import com.veldetia.cs.util.string.StringUtil;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * This class configures and maintains the directed graph of
 * {@link ProcessingNode}s that comprise a processing application.
 * </p>
 * <p>
 * The directed graph is configured either with an XML file or by setting a
 * map of links between nodes.
 * </p>
 * 
 */
public class ProcessingNodeManager {

  /**
   * The leading slash makes Class.getResource resolve from the classpath root, not this package.
   */
  public static final String DEFAULT_CONFIGURATION_FILE_NAME = "/dispatcher.xml";
  public static final String INTERFACES_GRC_PARAM_NAME = "interfaces";
  private static final Logger logger = Logger.getLogger(ProcessingNodeManager.class.getName());

  /**
   * A later node with the same name replaces the earlier one here, but both stay in the nodes set.
   */
  private Map<String, ProcessingNode> nameToNodeMap = new HashMap<String, ProcessingNode>();

  /**
   * A node is a leaf only when it has no key here. link(Map) can create an empty child set, and
   * that node no longer counts as a leaf.
   */
  private Map<ProcessingNode, Set<ProcessingNode>> links = new HashMap<ProcessingNode, Set<ProcessingNode>>();

  private Set<ProcessingNode> nodes = new HashSet<ProcessingNode>();

  // ---------------
  // Initialization
  // ---------------
  /**
   * Configures the graph based on an XML file in the application context.
   * 
   * @throws ConfigurationException
   */
  public void init() throws ConfigurationException {
    // A ConfigurationException passes through unchanged; anything else is logged and wrapped.
    try {
      URL url = getClass().getResource(DEFAULT_CONFIGURATION_FILE_NAME);
      if (url == null) {
        throw new EventManagementException("Failed to load configuration file " + DEFAULT_CONFIGURATION_FILE_NAME + " with classloader");
      }
      init(url.toURI());
    } catch (ConfigurationException e) {
      throw e;
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception caught while initialising node manager ", e);
      throw new ConfigurationException("Failed to read configuration", e);
    }
  } // init

  /**
   * Configures the graph based on an XML file.
   * 
   * @throws ConfigurationException
   */
  public void init(URI configuration) throws ConfigurationException {
    try {
      XMLConfigurationReader configReader = new XMLConfigurationReader();
      // The graph must be read before initOutputNodes, which hangs the output chains off its
      // single leaf. The visitor loops below only log at FINEST.
      configReader.read(this, configuration);
      initOutputNodes();
      ProcessingNodeVisitor linkVisitor = new ProcessingNodeVisitorBase() {
        public void visit(ProcessingNode node) {
          logger.log(Level.FINEST, "-- Child node: {0}", node.getName());
        }
      };
      Iterator<ProcessingNode> it = links.keySet().iterator();
      while (it.hasNext()) {
        ProcessingNode parent = it.next();
        Set<ProcessingNode> childs = links.get(parent);
        logger.log(Level.FINEST, "Parent node: {0}", parent.getName());
        linkVisitor.visitAll(childs);
      }
      ProcessingNodeVisitor nodeVisitor = new ProcessingNodeVisitorBase() {
        public void visit(ProcessingNode node) {
          logger.log(Level.FINEST, "Node {0} status is {1}", new Object[] { node.getName(), node.getState() });
        }
      };
      nodeVisitor.visitAll(nodes);
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception caught while initialising node manager  from uri " + configuration, e);
      throw new ConfigurationException("Failed to read configuration from " + configuration, e);
    }
  } // init

  /**
   * Registers the provided node into the processing graph and starts its
   * thread.
   * 
   * @param node
   *          A client provided implementation of a ProcessingNode.
   */
  public void add(ProcessingNode node) {
    // The manager is set before start() so run() can forward events. The node accepts events as
    // soon as this returns.
    node.setProcessingNodeManager(this);
    nodes.add(node);
    node.start();
    nameToNodeMap.put(node.getName(), node);
  } // add

  /**
   * Returns the set of nodes that are successors of the provided node.
   * 
   * @param node
   *          A node that is registered in the the processing graph
   * @return Returns a set of nodes that have been registered to receive the
   *         events emitted by the provided node. If the provided node has no
   *         successors, the set will be empty.
   */
  public Set<ProcessingNode> getSuccessors(ProcessingNode node) {
    Set<ProcessingNode> successors = links.get(node);
    // Returns the live set when the node has successors, so changes to it alter the graph.
    // Otherwise it returns a new, detached empty set.
    return successors == null ? new HashSet<ProcessingNode>() : successors;
  } // getSuccessors

  /**
   * Returns the set of nodes that are predecessors of the provided node.
   * 
   * @param node
   *          A node that is registered in the the processing graph
   * @return Returns a set of nodes that emit events to the provided node. If
   *         the provided node has no predecessors, the set will be empty.
   */
  public Set<ProcessingNode> getPredecessors(ProcessingNode node) {
    Set<ProcessingNode> predecessors = new HashSet<ProcessingNode>();

    // Scans every link entry, so cost grows with the number of parents.
    for (ProcessingNode n : links.keySet()) {
      Set<ProcessingNode> set = links.get(n);
      if (set != null && set.contains(node)) {
        predecessors.add(n);
      }
    }
    return predecessors;
  } // getPredecessors

  /**
   * Returns the complete set of nodes that have been registered to the manager.
   * 
   * @return A Set of {@link ProcessingNode}s.
   */
  public Set<ProcessingNode> getProcessingNodes() {
    // The live set, not a copy.
    return this.nodes;
  } // getProcessingNodes

  /**
   * Returns all leaf nodes in the processing. Leaf nodes are nodes with no
   * successors.
   * 
   * @return Returns all leaf nodes in the processing. Leaf nodes are nodes with
   *         no successors.
   */
  public Set<ProcessingNode> getLeafNodes() {
    Set<ProcessingNode> leafNodes = new HashSet<ProcessingNode>();

    for (ProcessingNode node : nodes) {
      if (!links.containsKey(node)) {
        leafNodes.add(node);
      }
    }
    return leafNodes;
  }

  /**
   * Returns all root nodes in the processing. Root nodes are nodes that are
   * not successors of any node.
   * 
   * @return Returns all root nodes in the processing.
   */
  public Set<ProcessingNode> getRootNodes() {
    Set<ProcessingNode> rootNodes = new HashSet<ProcessingNode>();

    Set<ProcessingNode> allSuccessors = new HashSet<ProcessingNode>();
    // Only nodes in the nodes set can be roots; a node that was linked but never added is not
    // reported.
    for (Iterator<Set<ProcessingNode>> i = links.values().iterator(); i.hasNext();) {
      Set<ProcessingNode> successors = i.next();
      allSuccessors.addAll(successors);
    }
    for (ProcessingNode node : nodes) {
      if (!allSuccessors.contains(node)) {
        rootNodes.add(node);
      }
    }
    return rootNodes;
  }

  /**
   * Returns true, if all the queues in all the nodes are empty.
   */
  public boolean allEmpty() {
    // A snapshot only. An event being handled has already left its queue and is not counted.
    boolean allEmpty = true;
    for (ProcessingNode node : nodes) {
      if (node.getQueueLength() > 0) {
        allEmpty = false;
        break;
      } // if
    } // for
    return allEmpty;
  }

  /**
   * Links nodes. This method is used to connect nodes if the originating
   * configuration is not an XML file. configurations in an XML file are
   * performed as soon as the file is read.
   * 
   * @param linkedNames
   *          A map of key-value pairs where the keys are the names of the
   *          parents of the named successors.
   * 
   * @throws ConfigurationException
   */
  public void link(Map<String, Set<String>> linkedNames) throws ConfigurationException {

    // The whole map is checked before any link is made, so a rejected map leaves the graph
    // unchanged.
    Map<String, Set<String>> errors = GraphChecker.check(linkedNames);

    if (errors != null && !errors.isEmpty()) {
      throw new ConfigurationException("Linking errors", errors);
    } // if

    for (String parentName : linkedNames.keySet()) {

      ProcessingNode parent = nameToNodeMap.get(parentName);
      // Parent names with no registered node are skipped silently.
      if (parent != null) {

        Set<ProcessingNode> children = links.get(parent);
        if (children == null) {
          children = new HashSet<ProcessingNode>();
          links.put(parent, children);
        } // if
        for (String childName : linkedNames.get(parentName)) {
          children.add(nameToNodeMap.get(childName));
        } // for
      } // if
    } // for
  } // link

  /**
   * Links two nodes as predecessor and successor. This method is used to
   * connect nodes if the originating configuration is not an XML file.
   * Configurations in an XML file are performed as soon as the file is read.
   * 
   * @param predecessor
   *          A node registered in the graph.
   * @param successor
   *          A node registered in the graph.
   */
  public void link(ProcessingNode predecessor, ProcessingNode successor) {

    // Duplicate links are ignored by the set. Neither node is added to the nodes set or started
    // here.
    Set<ProcessingNode> successors = links.get(predecessor);

    if (successors == null) {
      successors = new HashSet<ProcessingNode>();
    }
    successors.add(successor);
    links.put(predecessor, successors);
    predecessor.setProcessingNodeManager(this);
    successor.setProcessingNodeManager(this);
  } // link

  /**
   * Passes the event from the originating node to all of its successors.
   * 
   * @param event
   *          The notification that is to be processed.
   * @param previous
   *          The originating node.
   * 
   * @throws NullPointerException
   */
  public void ready(Event event, ProcessingNode previous) throws NullPointerException {

    if (event == null) {
      throw new NullPointerException("ProcessingNodeManager.ready(Notification,ProcessingNode) : " + "Notification argument is null.");
    }
    if (previous == null) {
      throw new NullPointerException("ProcessingNodeManager.ready(Notification,ProcessingNode)" + "ProcessingNode argument is null.");
    }
    // With no successors the event stops here silently.
    Set<ProcessingNode> set = links.get(previous);
    Iterator<ProcessingNode> i = set == null ? null : set.iterator();

    while (i != null && i.hasNext()) {
      ProcessingNode next = i.next();

      String message = "ProcessingNode[" + next + "].process(" + event + ")";
      if (logger.isLoggable(Level.FINE)) {
        logger.log(Level.FINE, "Invoking {0}.", message);
      }
      // A failure in one successor is logged with its stack trace, and the rest still receive the
      // event. HashSet order means delivery order is unspecified.
      try {
        next.process(event);
        if (logger.isLoggable(Level.FINE)) {
          logger.log(Level.FINE, "{0} done.", message);
        }
      } catch (ProcessingNodeException pne) {
        logger.log(Level.SEVERE, "{0} threw {1}.", new Object[] { message, toString(pne) });
      } // try
    } // while
  } // ready

  protected void initOutputNodes() throws ConfigurationException {
    try {
      GRCUtil grc = Dispatcher.getCurrentInstance().getGrcUtil();
      String interfaceTypes = grc.getParameter(INTERFACES_GRC_PARAM_NAME);
      // A missing parameter means no output nodes and is not an error.
      if (interfaceTypes == null) {
        logger.info("No output interfaces defined");
        return;
      }

      Set<ProcessingNode> leafNodes = getLeafNodes();
      // Output chains need exactly one leaf; zero or several leaves fail configuration.
      if (leafNodes.size() != 1) {
        logger.log(Level.SEVERE, "Failed to init output nodes to the node graph because the graph has {0} leaf nodes", leafNodes.size());
        throw new ConfigurationException("Failed to init leaf nodes");
      }
      ProcessingNode leafNode = leafNodes.iterator().next();
      logger.log(Level.FINEST, "Leafnode is {0}", leafNode.getName());

      String[] interfaceTypeArr = StringUtil.split(interfaceTypes, ',', true);

      List<GRCSection> grcSections = grc.getGrcSections();
      // Loaded with the system class loader. If the file is missing, the outer catch reports it as
      // a ConfigurationException.
      URL url = ClassLoader.getSystemResource("node_mapping.properties");
      Properties nodeMapping = new Properties();
      try (InputStream in = url.openStream()) {
        nodeMapping.load(in);
      }

      int count = 0;
      for (int i = 0; i < interfaceTypeArr.length; i++) {
        String interfaceType = interfaceTypeArr[i];
        logger.log(Level.FINEST, "Adding output nodes for interface type {0}", interfaceType);

        // find section named e.g. dispatcher.nrt.mesh
        String sectionPrefix = GRCUtil.DISPATCHER_GRC_SECTION + "." + interfaceType;
        GRCSection interfaceSection = null;
        for (GRCSection section : grcSections) {
          // A prefix match, so every matching section gets its own chain. A type named "mesh" also
          // matches a section for "meshx".
          if (section.getName().startsWith(sectionPrefix)) {
            interfaceSection = section;
            if (interfaceSection != null) {
              logger.log(Level.FINEST, "Found output node section: {0}", interfaceSection.getName());
              List<GRCParam> params = grc.getParameters(interfaceSection.getName());
              Properties props = GRCUtil.paramsToProperties(params);
              // Drops the section constant and its dot: with constant X, section "X.mesh.a"
              // becomes node "mesh.a".
              String nodeName = interfaceSection.getName().substring(GRCUtil.DISPATCHER_GRC_SECTION.length() + 1);
              props.setProperty(OutputNodeFactory.NODE_NAME_PROPERTY_NAME, nodeName);

              String nodeFactoryImpl = nodeMapping.getProperty(interfaceType);

              if (nodeFactoryImpl == null) {
                logger.log(Level.SEVERE, "Factory not found for {0} from the node_mapping.properties", interfaceType);
                throw new ConfigurationException("No factory for " + interfaceType);
              }

              // One factory instance per matching section; the class needs a public no-argument
              // constructor.
              OutputNodeFactory factory = (OutputNodeFactory) Class.forName(nodeFactoryImpl).newInstance();
              List<ProcessingNode> interfaceNodes = factory.createNodes(props);
              // Each section's nodes form a chain in list order. The chain starts from the
              // original leaf, so several sections become parallel branches.
              ProcessingNode predecessor = leafNode;
              for (ProcessingNode node : interfaceNodes) {
                add(node);
                // The node is started by add() before it is linked.
                link(predecessor, node);
                predecessor = node;
              } // for each node
            } // interface section found
            count++;
          } // section.getName().startsWith
        } // for each GRC section

        if (count <= 0) {
          logger.log(Level.WARNING, "Output node section not found for {0}", interfaceType);
        }
        // Reset so the warning is judged per interface type.
        count = 0;
      } // for each interface type
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception caught while initializing output nodes: " + e.getMessage(), e);
      throw new ConfigurationException("Exception caught while initializing output nodes", e);
    }
  } // initOutputNodes

  /**
   * Forwards the shutdown event of given policy to all the input nodes of the graph. This method will try to wait for the nodes to stop for the given
   * timeout.
   * 
   * @param policy The {@link ShutdownPolicy}
   * @param timeout Number of milliseconds to wait for the nodes to stop.
   * @return Returns true if the nodes were stopped before the timeout elapsed. Otherwise returns false.
   * @throws EventManagementException
   */
  public synchronized boolean shutdown(ShutdownPolicy policy, long timeout) throws EventManagementException {

    // The latch is sized to every node not yet stopped. await succeeds only when all of them have
    // counted down.
    int activeNodes = getNodesNotInState(ProcessingNodeState.stopped).size();
    if (activeNodes == 0) {
      logger.finest("All nodes are already stopped");
      return true;
    }

    CountDownLatch nodeLatch = new CountDownLatch(activeNodes);

    Set<ProcessingNode> inputNodes = getRootNodes();

    // only the shutdown event given to the first input node is passed forward
    boolean forward = true;
    // HashSet order makes the forwarding root arbitrary when there are several roots.
    for (ProcessingNode node : inputNodes) {
      try {
        node.process(new ShutdownEvent(policy, forward, nodeLatch));
      } catch (Exception e) {
        // A root that refuses the event does not count down, so the wait may time out.
        logger.log(Level.WARNING, "Exception caught while stopping input node " + node, e);
      }
      forward = false;
    } // for

    // blocks until all the nodes have stopped OR until the timeout elapses OR until the thread is interrupted.
    try {
      // A timeout of zero or less checks the count once and returns without waiting.
      if (!nodeLatch.await(timeout, TimeUnit.MILLISECONDS)) {
        logger.log(Level.WARNING, "Failed to stop {0} nodes", nodeLatch.getCount());
        return false;
      }
    } catch (Exception e) {
      // An interrupted wait returns false, and the interrupt status is not restored.
      logger.log(Level.WARNING, "Exception caught while waiting shutdown to finish", e);
      return false;
    }
    logger.fine("All nodes are stopped");
    return true;
  } // shutdown

  /**
   * Returns set of nodes that are in the given state.
   * 
   * @param state The state we are looking for
   * @return Returns set of nodes that are in the given state
   * @throws EventManagementException
   */
  public synchronized Set<ProcessingNode> getNodesInState(ProcessingNodeState state) throws EventManagementException {

    Set<ProcessingNode> inState = new HashSet<ProcessingNode>();
    for (ProcessingNode node : nodes) {
      if (node.getState() == state) {
        logger.log(Level.FINEST, "Node {0} is in state {1}", new Object[] { node.getName(), node.getState() });
        inState.add(node);
      }
    }
    return inState;
  } // getNodesInState

  /**
   * Returns set of nodes that are not in the given state. For an example, one might want to issue that all the nodes must be in started state and get a
   * list of nodes that are not yet in started state.
   * 
   * @param state The state we are looking for
   * @return Returns set of nodes that are not in the given state
   * @throws EventManagementException
   */
  public synchronized Set<ProcessingNode> getNodesNotInState(ProcessingNodeState state) throws EventManagementException {

    Set<ProcessingNode> notInState = new HashSet<ProcessingNode>();
    for (ProcessingNode node : nodes) {
      if (node.getState() != state) {
        logger.log(Level.FINEST, "Node {0} is not in state {1} [{2}]", new Object[] { node.getName(), state, node.getState() });
        notInState.add(node);
      }
    }
    return notInState;
  } // getNodesNotInState

  /**
   * Returns string representation of a exception.
   * 
   * @param t
   *          The Throwable to dump to a string writer
   * 
   * @return String representation of the exception or empty string if no
   *         exception provided
   */
  private static final String toString(Throwable t) {
    // Null yields an empty string, so log formatting never fails here.
    if (t == null) {
      return "";
    }
    StringWriter stringWriter = new StringWriter();
    t.printStackTrace(new PrintWriter(stringWriter));
    return stringWriter.toString();
  } // toString

} // class ProcessingNodeManager
