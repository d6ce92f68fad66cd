/*
 * Gives each processing node an unbounded event queue and its own consumer thread. Producers call
 * process, which checks that the queue is open and enqueues the event. run takes events one at a
 * time and calls the subclass's handleEvent. It records the handling time on the node's MBean
 * proxy, then hands the event to the ProcessingNodeManager via ready when handleEvent returns
 * true. A SHUTDOWN event closes the queue as soon as it arrives and ends the loop once handled,
 * and it is passed to the manager like any other event.
 */
package com.veldetia.cc.event.engine;

import com.veldetia.cc.event.engine.jmx.ProcessingNodeMBean;
import com.veldetia.cc.event.engine.jmx.ProcessingNodeProxy;
import com.veldetia.cc.event.pojo.Event;
import com.veldetia.cc.event.pojo.EventType;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class for processing nodes which puts results to next processing node in
 * chain.
 */
public abstract class ProcessingNodeBase implements ProcessingNode {
    
    /**
     * A negative write timeout makes process use put with no time limit. Zero or more uses a timed
     * offer, which throws QueueFullException when it expires.
     */
    public static final long DEFAULT_WRITE_TIMEOUT = -1L;
    private LinkedBlockingQueue<Event> processQueue = new LinkedBlockingQueue<Event>();
    private ProcessingNodeManager manager;
    
    private String name = "Unknown node";
    private Thread processingThread;
    /**
     * Starts closed, so process rejects events until start has launched the thread. It is volatile
     * because producer threads read it.
     */
    private volatile boolean queueClosed = true;
    
    private long writeTimeout = DEFAULT_WRITE_TIMEOUT;
    
    private ProcessingNodeProxy mbeanProxy;
    
    /**
     * Written by the processing thread in run and getNext, and read by the loop test and getState.
     */
    private ProcessingNodeState state = ProcessingNodeState.initial;
    
    protected Logger logger = Logger.getLogger(getClass().getName());
    


    /**
     * Calls the overridable createMBeanProxy, so a subclass override runs before the subclass's
     * own fields are initialised.
     */
    public ProcessingNodeBase() {
        mbeanProxy = createMBeanProxy();
    }
    
    public ProcessingNodeBase(String name) {
        this();
        this.setName(name);
    }
    
    @Override
    public void process(Event event) throws ProcessingNodeException {        
        if (queueClosed) {
            logger.warning("Process method called on node, but node is closed");
            throw new ProcessingNodeException("ProcessingNode is closed");
        }

        if (processQueue == null) {
            logger.warning("Failed to process event because queue does not exist");
            throw new ProcessingNodeException("Queue is null");
        }

        // A shutdown closes the queue before it is itself enqueued. Later process calls then fail,
        // while events already queued are still handled. A dirty policy discards those events
        // first, leaving the shutdown event first in line.
        if (event.getEventType() == EventType.SHUTDOWN) {
            logger.fine("Shutdown event received in node "+getName());
            logger.finest("Closing event queue");
            queueClosed = true;
            
            ShutdownEvent shutdownNotif = (ShutdownEvent) event;
            if (shutdownNotif.getPolicy() == ShutdownPolicy.dirty) {
                logger.finest("Shutdown is dirty. Clearing processing queue...");
                processQueue.clear();
            }
        } else if (event.getEventType() == EventType.HEARTBEAT) {
            // A heartbeat is dropped when the queue already holds events, so heartbeats do not
            // pile up behind real work.
            if (processQueue.size() > 0) {           
                return;
            }
        }
        
        try {
            if (writeTimeout >= 0) {
                if (!processQueue.offer(event, writeTimeout, TimeUnit.MILLISECONDS)) {
                    logger.severe("Failed to write event to the queue because the queue is full");
                    throw new QueueFullException("Queue is full [" + processQueue.size() + "]");
                }
            } else {
                processQueue.put(event);
            }
            logger.finest("Event added to the queue of node " + getName());
        } catch (InterruptedException e) {
            logger.log(Level.WARNING, "Node thread interrupted while trying to put event to the queue", e);
            throw new ProcessingNodeException("Thread interrupted while putting event to the queue", e);
        }
    }
    
    @Override
    public void start() {
        logger.fine("Starting processing node " + getName() + " ...");
        // A second start only logs a warning, because processingThread keeps its first value.
        // queueClosed is opened only after the thread has started.
        if (processingThread == null) {
            processingThread = new Thread(this);
            processingThread.setName(getName());
            processingThread.start();
            queueClosed = false;
        } else {
            logger.warning("Processing thread for " + getName() + " is already running");
        }
    }

    @Override
    public void run() {

        setState(ProcessingNodeState.started);
        
        // Loops until a shutdown event has been taken. That event is still handled and forwarded
        // before the loop test sees stopping.
        while (state != ProcessingNodeState.stopping) {
            logger.finest("Getting next notification...");
            Event event = getNext();
            // getNext returns null when interrupted, and the loop simply waits again.
            if (event == null) {
                continue;
            }
            
            if (event.getEventType() == EventType.SHUTDOWN) {
                logger.info("Node "+getName()+" received shutdown request");
                setState(ProcessingNodeState.stopping);
            } else {
                setState(ProcessingNodeState.processing);
            }
            
            long processingStartTime = System.currentTimeMillis();
            boolean passToNextNode = true;

            try {
                logger.finest("Calling handleNotfication for " + getName() + "...");
                // If handleEvent throws, passToNextNode stays true, so the event is still
                // forwarded after the warning.
                passToNextNode = handleEvent(event);
                logger.finest("Notification handled." + (passToNextNode ? ". Passing forward..." : ""));
            } catch (ProcessingNodeException e) {
                logger.log(Level.WARNING, "Failed to process notification " + event.getId(), e);
            }
            
            // Elapsed wall-clock time in ms, recorded for shutdown events too.
            mbeanProxy.setProcessTime(System.currentTimeMillis() - processingStartTime);           

            if (event.getEventType() == EventType.SHUTDOWN) {
                logger.info("Node "+getName()+" has completed shutdown");
                ShutdownEvent ev = (ShutdownEvent) event;
                // Reports this node's completion to the shutdown event before forwarding it.
                ev.nodeCompletedShutdown();
            }

            if (passToNextNode) {
                manager.ready(event, this);
            }
        }

        setState(ProcessingNodeState.stopped);
    }
    
    @Override
    public synchronized void stop(final ShutdownPolicy policy) throws ProcessingNodeException {
        process(new ShutdownEvent(policy));
    }    
    
    /**
     * Blocks until an event is available, and the state reads queuing while it waits.
     */
    protected Event getNext() {
        setState(ProcessingNodeState.queuing);
        try {
            return processQueue.take();
        } catch (InterruptedException e) {
            logger.log(Level.WARNING, "Processing node " + getName() + " interrupted while waiting for notifications", e);
        }

        return null;
    }
    
    /**
     * Must be implemented by subclasses to process incoming event.
     * @param event
     * @throws ProcessingNodeException
     */
    protected abstract boolean handleEvent(Event event) throws ProcessingNodeException;
    
    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
    
    protected void setLogger(Logger logger) {
        this.logger = logger;
    }
    
    @Override
    public void setProcessingNodeManager(ProcessingNodeManager manager) {
        this.manager = manager;
    }

    @Override
    public ProcessingNodeMBean getMBean() {
        return mbeanProxy;
    }

    @Override
    public ProcessingNodeManager getProcessingNodeManager() {
        return manager;
    }
    
    /**
     * @return the state
     */
    public ProcessingNodeState getState() {
        return state;
    }

    protected void setState(ProcessingNodeState state) {
        this.state = state;
    }

    @Override
    public int getQueueLength() {
        // A snapshot that can change at once as producers and the processing thread run.
        return processQueue.size();
    }

    /**
     * Override point for a different MBean proxy. It is called from the constructor, before
     * subclass fields are set.
     */
    protected ProcessingNodeProxy createMBeanProxy() {
        return new ProcessingNodeProxy(this);
    }

    @Override
    public void accept(ProcessingNodeVisitor visitor) {
        visitor.visit(this);
    }
}
