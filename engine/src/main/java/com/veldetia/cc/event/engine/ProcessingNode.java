/*
 * Contract for a pipeline stage that runs as its own Runnable. Events are handed in through
 * process, start begins the work, and stop ends it under a ShutdownPolicy. The node is tied to a
 * ProcessingNodeManager, exposes an MBean, and supports visitor traversal through accept.
 */
package com.veldetia.cc.event.engine;

import com.veldetia.cc.event.engine.jmx.ProcessingNodeMBean;
import com.veldetia.cc.event.pojo.Event;

public interface ProcessingNode extends Runnable {

    public void process(Event event) throws ProcessingNodeException;

    public void start();

    public void stop(ShutdownPolicy policy) throws ProcessingNodeException;

    public void setName(String name);

    public String getName();

    public ProcessingNodeState getState();

    public int getQueueLength();

    public void setProcessingNodeManager(ProcessingNodeManager manager);

    public ProcessingNodeManager getProcessingNodeManager();

    public ProcessingNodeMBean getMBean();

    public void accept(ProcessingNodeVisitor visitor);

}
