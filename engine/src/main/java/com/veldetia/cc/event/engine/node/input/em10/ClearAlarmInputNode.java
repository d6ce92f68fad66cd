/*
 * This input node takes no events from upstream nodes. It runs a ClearAlarmHandler on a one-thread
 * scheduled executor every interval seconds, and each notification the handler forwards through
 * clearAlarmReady is passed to the processing node manager after its process time is recorded in
 * the JMX proxy. The only event it accepts is SHUTDOWN, which stops the executor under the given
 * policy and then reports a ShutdownEvent back to the manager. begin must be called once after
 * construction to schedule polling, while start only sets the state.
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
import com.veldetia.cc.event.pojo.Event;
import com.veldetia.cc.event.pojo.EventType;
import com.veldetia.cc.event.pojo.Notification;

import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClearAlarmInputNode extends ProcessingNodeBase implements InputProcessingNode {

    private static final Logger logger = Logger.getLogger(ClearAlarmInputNode.class.getName());

    private ProcessingNodeProxy mbeanProxy = new ProcessingNodeProxy(this);

    private long creationTime = System.currentTimeMillis();

    private ScheduledThreadPoolExecutor executor;

    private long cleanShutdownTimeout = Dispatcher.DEFAULT_CLEAN_SHUTDOWN_TIMEOUT;
    /**
     * The executor is built from this value in the constructor, so one thread runs the periodic
     * poll.
     */
    private int poolSize = 1;

    /**
     * The value is in seconds and passed as the period to scheduleAtFixedRate, which rejects a
     * value of zero or less. The content handler constructs this node only for positive values.
     */
    private int interval = 0;

    public ClearAlarmInputNode(String name, int interval) {
        super(name);
        this.interval = interval;
        executor = new ScheduledThreadPoolExecutor(poolSize);
        logger.log(Level.CONFIG, "Node {0} constructed with interval of {1} seconds.", new Object[]{name, interval});
    }

    /**
     * Starts the node to execute at fixed rate.
     */

    public void begin() {
        logger.log(Level.INFO, "Scheduling clear alarm node at {0} second interval.", interval);
        // With an initial delay of 0 the first poll runs immediately. One handler instance is
        // reused for every run.
        executor.scheduleAtFixedRate(new ClearAlarmHandler(this), 0, interval, TimeUnit.SECONDS);
    }

    /**
     * This runs on the executor thread, and the proxy's process time is set before the
     * notification goes to the manager.
     */
    void clearAlarmReady(Notification notification, ClearAlarmHandler handler) {
        mbeanProxy.setProcessTime(handler.getProcessingTime());
        getProcessingNodeManager().ready(notification, this);
    }

    public void start() {
        setState(ProcessingNodeState.started);
    }

    public ProcessingNodeMBean getMBean() {
        return mbeanProxy;
    }

    public void process(Event event) throws ProcessingNodeException {
        // Any event other than SHUTDOWN is rejected with an exception, because this node only
        // produces events.
        if (event.getEventType() != EventType.SHUTDOWN) {
            throw new ProcessingNodeException("Node " + getName() + " is of type " + getClass().getName() + " " +
                    "that doesn't process events from other nodes.");
        }

        logger.log(Level.INFO, "Node {0} received shutdown request", getName());

        ShutdownEvent shutdownEvent = (ShutdownEvent) event;
        stop(shutdownEvent.getPolicy());

        logger.log(Level.INFO, "Node {0} has completed shutdown", getName());

        // Completion is signalled only after stop has returned, so shutdown has finished by then.
        shutdownEvent.nodeCompletedShutdown();
    }

    public synchronized void stop(ShutdownPolicy policy) throws ProcessingNodeException {
        setState(ProcessingNodeState.stopping);

        boolean stopped = false;
        if (policy == ShutdownPolicy.clean) {
            logger.fine("Executing clean shutdown...");
            // With the library default, shutdown cancels further periodic runs. awaitTermination
            // then waits up to cleanShutdownTimeout milliseconds for a run already in progress.
            executor.shutdown();

            try {
                stopped = executor.awaitTermination(cleanShutdownTimeout, TimeUnit.MILLISECONDS);
                if (!stopped) {
                    logger.warning("All client handlers did not terminate. Trying dirty shutdown...");
                }
            } catch (Exception e) {
                // If the wait is interrupted or fails, stopped remains false and the dirty path
                // below runs.
                logger.log(Level.WARNING, "Exception caught while waiting client handlers to terminate", e);
            }
        }

        if (!stopped) {
            logger.fine("Executing dirty shutdown...");
            // shutdownNow interrupts a running poll and returns tasks that never started, and each
            // of these is logged.
            List<Runnable> handlers = executor.shutdownNow();
            for (Runnable handler : handlers) {
                logger.log(Level.WARNING, "Client handler did not terminate: {0}", handler);
            }
        }


        logger.fine("ClearAlarmInputNode is stopped");
        setState(ProcessingNodeState.stopped);
        // A ShutdownEvent with the same policy is announced to the manager once the state is
        // stopped.
        getProcessingNodeManager().ready(new ShutdownEvent(policy, true), this);
    }

    @Override
    public String toString() {
        return "ClearAlarmNode[" + getName() + ";" + creationTime + "]";
    }

    protected boolean handleEvent(Event event) throws ProcessingNodeException {
        return true;
    }
}
