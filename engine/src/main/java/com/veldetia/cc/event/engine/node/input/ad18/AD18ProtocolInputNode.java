/*
 * Input node that receives client sockets through consume, runs one ClientHandler per socket on a
 * cached thread pool, and forwards each completed notification to the processing-node manager. It
 * handles no events from other nodes: process accepts only a ShutdownEvent, which triggers stop.
 * stop detaches the node from ResourceManager, ends the pool gracefully or at once depending on
 * the policy, and then passes a shutdown event on. consume and stop are synchronized on the node,
 * so once stop has set a non-started state, later sockets are closed rather than dispatched.
 */
package com.veldetia.cc.event.engine.node.input.ad18;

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

/**
 * Processing node which implements the AD R18 input protocol.
 * 
 * The node reads the data sent through to the platform and sends
 * the decoded and filled in notifications to the next node in
 * the engine.
 */
public class AD18ProtocolInputNode extends ProcessingNodeBase implements Consumer<Socket>, InputProcessingNode {

	private static final Logger logger = Logger.getLogger(AD18ProtocolInputNode.class.getName());

	/**
	 * JMX view of this node; notificationReady feeds it each handler's processing time.
	 */
	private ProcessingNodeProxy mbeanProxy = new ProcessingNodeProxy(this);
		
	/**
	 * Creates threads as needed and reuses idle ones, so each concurrent client gets its own
	 * handler thread.
	 */
	private ExecutorService executorService;
	private long creationTime;
	/**
	 * Milliseconds, as passed to awaitTermination during a clean stop.
	 */
	private long cleanShutdownTimeout;
	
	@Override
	public String toString() {
		// The creation time tells apart two nodes that share a name.
		return "AD18Node["+getName()+";" + creationTime + "]";
	}
	
	@Override
	public ProcessingNodeMBean getMBean() { return mbeanProxy; }
	
	public AD18ProtocolInputNode(String name) {
		super(name);
		this.executorService = Executors.newCachedThreadPool();
		this.creationTime = System.currentTimeMillis();
		this.cleanShutdownTimeout = Dispatcher.DEFAULT_CLEAN_SHUTDOWN_TIMEOUT;
		logger.log(Level.CONFIG, "Node {0} constructed.", name);
	}
	
	@Override
	protected boolean handleEvent(Event event) {
		// process is overridden below and does not call handleEvent, so this result is not used by
		// the shown code.
		return true;
	}
	
	@Override
	public void process(Event event) throws ProcessingNodeException {
		if(event.getEventType() == EventType.SHUTDOWN) {
			logger.log(Level.INFO, "Node {0} received shutdown request", getName());
			// The cast relies on every SHUTDOWN event being a ShutdownEvent; any other type throws
			// ClassCastException.
			ShutdownEvent shutdownEvent = (ShutdownEvent)event;
			stop(shutdownEvent.getPolicy());
			logger.log(Level.INFO, "Node {0} has completed shutdown", getName());
			// Runs only after stop has returned, so the policy's waiting and the forwarded
			// shutdown event come first.
			shutdownEvent.nodeCompletedShutdown();
		} else {
			//We should never get any messages which isn't a ShutdownEvent
			throw new ProcessingNodeException("Node " + getName() + " is of type " + getClass().getName() + " " +
					"that doesn't process events from other nodes.");
		}
	}

	@Override
	public void start() {
		// Only the state changes; the pool already exists, and consume starts dispatching once it
		// sees started.
		super.setState(ProcessingNodeState.started);
	}
	
	@Override
	public synchronized void stop(ShutdownPolicy policy) throws ProcessingNodeException {
		// Set before anything else so consume, waiting on the same lock, sees a non-started state
		// and closes new sockets.
		setState(ProcessingNodeState.stopping);
		
		// remove consumer resource mapping so no new events are received
		ResourceManager.mapResource(this, null);
		ResourceManager.freeUnusedResources();
		
		// shutdown the client handler threads
		boolean stopped = false;
		//try to stop gracefully
		if(policy == ShutdownPolicy.clean) {
			logger.fine("Executing clean shutdown...");
			// Lets running handlers finish but accepts no new ones.
			executorService.shutdown();
			try {
				// Returns false on timeout; an exception also leaves stopped false, so both cases
				// fall through to the immediate shutdown.
				stopped = executorService.awaitTermination(cleanShutdownTimeout, TimeUnit.MILLISECONDS);
				if(!stopped) {
					logger.warning("All client handlers did not terminate. Trying dirty shutdown...");
				}
			}
			catch(Exception e) {
				logger.log(Level.WARNING, "Exception caught while waiting client handlers to terminate", e);
			}
		}
		//stop immediately
		if(!stopped) {
			logger.fine("Executing dirty shutdown...");
			// Interrupts running handlers and returns the tasks that never started, each of which
			// is logged.
			List<Runnable> handlers = executorService.shutdownNow();
			for(Runnable handler : handlers) {
				logger.log(Level.WARNING, "Client handler did not terminate: {0}", handler);
			}
		}
		
		logger.fine("AD18ProtocolInputNode is stopped");
		setState(ProcessingNodeState.stopped);
		// Sends a fresh ShutdownEvent with the same policy to the manager so shutdown continues
		// past this node.
		this.getProcessingNodeManager().ready(new ShutdownEvent(policy, true), this);
	}	
	
	@Override
	public synchronized void consume(Socket socket) {
		logger.finest("Consuming socket");
		// Dispatching only in the started state means sockets arriving before start or during stop
		// are closed instead.
		if(this.getState() == ProcessingNodeState.started) {
			executorService.execute(new ClientHandler(socket, this));
		} else {
			logger.log(Level.FINEST, "consume called, but the node is not running [state={0}]", this.getState());
			try {
				socket.close();
			} catch (IOException e) {
				logger.log(Level.WARNING, "Failed to close socket", e);
			}
		}
	}
	
	void notificationReady(Notification notification, ClientHandler handler) {
		// Called from handler threads after a full exchange; records the time before forwarding
		// the notification.
		mbeanProxy.setProcessTime(handler.getProcessingTime());
		this.getProcessingNodeManager().ready(notification, this);
	}
}
