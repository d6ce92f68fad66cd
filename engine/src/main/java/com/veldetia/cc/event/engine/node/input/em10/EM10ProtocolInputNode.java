/*
 * Receives accepted client sockets from the resource manager through consume and gives each one to
 * a new EM10ClientHandler on a cached thread pool, so each connection runs as its own task.
 * Decoded notifications return through notificationReady and are forwarded to the processing node
 * manager, with the handler's processing time recorded in the JMX proxy. Sockets that arrive while
 * the node is not started are closed at once. A SHUTDOWN event triggers stop, which first clears
 * this node's resource mapping and then drains or interrupts the handler pool according to the
 * policy.
 */
package com.veldetia.cc.event.engine.node.input.em10;

import com.veldetia.cc.event.engine.Dispatcher;
import com.veldetia.cc.event.engine.ProcessingNodeBase;
import com.veldetia.cc.event.engine.ProcessingNodeException;
import com.veldetia.cc.event.engine.ProcessingNodeState;
import com.veldetia.cc.event.engine.ShutdownEvent;
import com.veldetia.cc.event.engine.ShutdownPolicy;
import com.veldetia.cc.event.engine.jmx.ProcessingNodeMBean;
import com.veldetia.cc.event.engine.jmx.ProcessingNodeProxy;
import com.veldetia.cc.event.engine.node.input.InputProcessingNode;
import com.veldetia.cc.event.engine.resource.Consumer;
import com.veldetia.cc.event.engine.resource.ResourceManager;
import com.veldetia.cc.event.pojo.Event;
import com.veldetia.cc.event.pojo.EventType;
import com.veldetia.cc.event.pojo.Notification;

import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EM10ProtocolInputNode extends ProcessingNodeBase implements Consumer<Socket>, InputProcessingNode {
    private static final Logger logger = Logger.getLogger(EM10ProtocolInputNode.class.getName());

    private ProcessingNodeProxy mbeanProxy = new ProcessingNodeProxy(this);

    /**
     * A cached pool reuses idle threads and creates a new one whenever all existing threads are
     * busy, so concurrent connections each get a thread.
     */
    private ExecutorService executorService
            = Executors.newCachedThreadPool();

    private long creationTime = System.currentTimeMillis();

    /**
     * This is the time in milliseconds that a clean stop waits for running client handlers.
     */
    private long cleanShutdownTimeout = Dispatcher.DEFAULT_CLEAN_SHUTDOWN_TIMEOUT;



    @Override
    public String toString() {
        return "EM10Node[" + getName() + ";" + creationTime + "]";
    }

    public ProcessingNodeMBean getMBean() {
        return mbeanProxy;
    }


    public EM10ProtocolInputNode(String name) {
        super(name);
        logger.log(Level.CONFIG, "Node {0} constructed.", name);
    }

    public void process(Event event) throws ProcessingNodeException {

        if (event.getEventType() != EventType.SHUTDOWN) {
            throw new ProcessingNodeException("Node " + getName() + " is of type " + getClass().getName() + " " +
                    "that doesn't process events from other nodes.");
        }

        logger.log(Level.INFO, "Node {0} received shutdown request", getName());

        ShutdownEvent shutdownEvent = (ShutdownEvent) event;
        stop(shutdownEvent.getPolicy());

        logger.log(Level.INFO, "Node {0} has completed shutdown", getName());

        shutdownEvent.nodeCompletedShutdown();
    }

    public void start() {
        setState(ProcessingNodeState.started);
    }

    /**
     * Because both this method and consume are synchronized on the node, no socket can be
     * dispatched while stop runs. Once the state is stopping, any later consume call closes its
     * socket.
     */
    public synchronized void stop(ShutdownPolicy policy) throws ProcessingNodeException {
        setState(ProcessingNodeState.stopping);

        // The node's resource mapping is set to null and unused resources are freed before the
        // handler pool is shut down.
        ResourceManager.mapResource(this, null);
        ResourceManager.freeUnusedResources();

        boolean stopped = false;
        if (policy == ShutdownPolicy.clean) {

            logger.fine("Executing clean shutdown...");
            executorService.shutdown();

            try {
                // A clean shutdown lets running handlers finish for up to cleanShutdownTimeout
                // milliseconds.
                stopped = executorService.awaitTermination(cleanShutdownTimeout, TimeUnit.MILLISECONDS);
                if (!stopped) {
                    logger.warning("All client handlers did not terminate. Trying dirty shutdown...");
                }
            } catch (Exception e) {
                // If the wait is interrupted or fails, stopped stays false and the code falls
                // through to the dirty shutdown.
                logger.log(Level.WARNING, "Exception caught while waiting client handlers to terminate", e);
            }
        }

        if (!stopped) {
            logger.fine("Executing dirty shutdown...");
            // shutdownNow interrupts running handlers and returns queued ones that never started,
            // and each of these is logged.
            List<Runnable> handlers = executorService.shutdownNow();
            for (Runnable handler : handlers) {
                logger.log(Level.WARNING, "Client handler did not terminate: {0}", handler);
            }
        }


        logger.fine("EM10ProtocolInputHandler is stopped");
        setState(ProcessingNodeState.stopped);
        // The manager is told of the completed shutdown only after the state is set to stopped.
        getProcessingNodeManager().ready(new ShutdownEvent(policy, true), this);
    }

    public synchronized void consume(Socket socket) {
        logger.finest("Consuming socket");
        // Any state other than started, such as stopping or stopped, causes the socket to be
        // closed instead of handled.
        if (getState() == ProcessingNodeState.started) {
            executorService.execute(new EM10ClientHandler(socket, this));
        } else {
            logger.log(Level.FINEST, "consume called, but the node is not running [state={0}]", getState());
            try {
                socket.close();
            } catch (IOException e) {
                logger.log(Level.WARNING, "Failed to close socket", e);
            }
        }
    }

    /**
     * This is called from client handler threads, and the process time is recorded before the
     * notification is handed to the manager.
     */
    void notificationReady(Notification notification, EM10ClientHandler handler) {
        mbeanProxy.setProcessTime(handler.getProcessingTime());
        getProcessingNodeManager().ready(notification, this);
    }

    protected boolean handleEvent(Event event) {
        return true;
    }
}
