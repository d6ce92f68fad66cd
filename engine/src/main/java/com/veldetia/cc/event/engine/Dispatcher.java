/*
 * Runs the event engine as a process-wide singleton. main parses one action word. For start, it
 * builds a ProcessingNodeManager from a config file, registers the dispatcher and each node's
 * MBean with the platform MBean server, and moves the state to RUNNING. The other actions reach an
 * already running dispatcher through a JMX proxy. A shutdown request sets STOPPING and hands the
 * blocking work to a background thread, which asks the node manager to stop within a timeout and
 * then ends the JVM. The state is read and written through synchronized accessors because JMX
 * calls and the shutdown thread reach it from other threads.
 */
package com.veldetia.cc.event.engine;

import com.veldetia.cc.event.engine.config.GRCUtil;
import com.veldetia.cc.event.engine.jmx.ManagerableComponent;
import com.veldetia.cc.event.engine.jmx.ProcessingNodeMBean;
import com.veldetia.cc.event.engine.jmx.client.DispatcherClient;
import com.veldetia.cc.event.engine.util.IdentityGenerator;
import com.veldetia.cs.util.string.ArgumentParser;
import com.veldetia.cs.util.string.BooleanArgument;

import java.io.File;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class Dispatcher implements DispatcherMBean, ManagerableComponent {

	public static final String CONFIG_FILE_SYSTEM_PROPERTY_NAME = "com.veldetia.cc.event.engine.config.file";
	public static final String CONFIG_FILE_GRC_PARAM_NAME = "config_file";
	
	/**
	 * Milliseconds allowed for a clean node shutdown (30 s). A clean attempt that runs out gets
	 * one more try with the 5 s dirty timeout.
	 */
	public static final long DEFAULT_CLEAN_SHUTDOWN_TIMEOUT = 30 * 1000L;
	public static final long DEFAULT_DIRTY_SHUTDOWN_TIMEOUT = 5 * 1000L; 
	
    /**
     * Created eagerly at class load, and the constructor is private, so every caller shares this
     * one instance.
     */
    private final static Dispatcher singleton = new Dispatcher();
    private ProcessingNodeManager processingNodeManager;
    private GRCUtil grcUtil;
    /**
     * Goes INITIAL → STARTING → RUNNING in start, and to STOPPING on shutdown.
     */
    private DispatcherState state = DispatcherState.INITIAL;
    /**
     * Used as the name key of this dispatcher's JMX ObjectName. A setName call only takes effect
     * there if it happens before start registers the MBean.
     */
    private String name = "Dispatcher";
    
    private static Logger logger = Logger.getLogger(Dispatcher.class.getName());

    private Dispatcher() {

    }

    public static Dispatcher getCurrentInstance() {
        return singleton;
    }

    public synchronized ProcessingNodeManager getProcessingNodeManager() {
        return processingNodeManager;
    }

    protected synchronized void setProcessingNodeManager(ProcessingNodeManager nodeManager) {
        this.processingNodeManager = nodeManager;
    }

    /**
     * Initialises with the given config URI, or with the manager's no-argument init when no config
     * file was named. Init failures propagate to start.
     */
    protected synchronized ProcessingNodeManager createProcessingNodeManager(URI config) throws EventManagementException {
        ProcessingNodeManager nodeManager = new ProcessingNodeManager();
        if (config != null) {
            nodeManager.init(config);
        } else {
        	nodeManager.init();
        }

        return nodeManager;
    }

    protected void start() throws EventManagementException {

        logger.info("Starting dispatcher...");

        // Only INITIAL may start. Any other state is refused, including the STARTING left behind
        // by a failed start.
        if (getState() != DispatcherState.INITIAL) {
            logger.warning("Cannot start dispatcher because it is already started");
            throw new EventManagementException("Dispatcher is already started");        
        }

        try {

            setState(DispatcherState.STARTING);
            
            // initialise identity generator
            IdentityGenerator.getInstance();
            
            // initialise grc util
            grcUtil = new GRCUtil();
            
            // The system property wins, and the GRC parameter is only its default. The GRC lookup
            // runs either way, so grcUtil must exist first. If neither value is set, no URI is
            // passed and the manager uses its no-argument init.
            String configFileParam = System.getProperty(CONFIG_FILE_SYSTEM_PROPERTY_NAME, 
            		grcUtil.getParameter(CONFIG_FILE_GRC_PARAM_NAME));
            URI configFileURI = null;
            if (configFileParam != null) {
            	configFileURI = new File(configFileParam).toURI();
            }
            setProcessingNodeManager(createProcessingNodeManager(configFileURI));

            // Must run after the node manager is set, because initJMX walks its processing nodes.
            initJMX();

            setState(DispatcherState.RUNNING);

        } catch (Exception e) {
            // Any failure, including one from initJMX, is wrapped here. The state stays STARTING,
            // so this instance cannot be started again.
            logger.log(Level.SEVERE, "Exception caught while starting Dispatcher", e);
            throw new EventManagementException("Failed to start Dispatcher", e);
        }

        logger.info("Dispatcher started");
    }

    /**
     * Registers the dispatcher first, then each node that supplies an MBean; a node whose getMBean
     * returns null is skipped. Registration stops at the first failure, and beans registered
     * before it stay registered.
     */
    private void initJMX() throws EventManagementException {

        try {

            // register dispatcher as mbean
            registerMBean(this);

            // register mbeans for processing nodes
            for (ProcessingNode node : processingNodeManager.getProcessingNodes()) {
                ProcessingNodeMBean mbean = node.getMBean();
                if (mbean != null) {
                    // The cast supplies the type, name and group for the ObjectName. A node MBean
                    // that is not a ManagerableComponent fails with ClassCastException, which the
                    // catch below wraps.
                    registerMBean((ManagerableComponent) mbean);
                }
            }

        } catch (EventManagementException e) {
            // registerMBean has already wrapped this, so it is rethrown unchanged rather than
            // nested again.
            throw e;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception caught while registering mbeans", e);
            throw new EventManagementException("Failed to register mbeans", e);
        }
    }
    
    /**
     * Builds the ObjectName from the component's type plus optional name and group keys. The
     * dispatcher itself has a null group, so it gives JMX_DOMAIN_NAME +
     * ":type=Dispatcher,name=Dispatcher". Two components with the same keys clash: the platform
     * server refuses the second with InstanceAlreadyExistsException, which is surfaced as
     * EventManagementException.
     */
    public void registerMBean(ManagerableComponent mbean) throws EventManagementException {

        try {
            
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();

            String name = JMX_DOMAIN_NAME + ":type=" + mbean.getType();
            if (mbean.getName() != null) {
                name += ",name=" + mbean.getName();
            }
            if (mbean.getGroup() != null) {
                name += ",group=" + mbean.getGroup();
            }

            ObjectName oname = new ObjectName(name);

            server.registerMBean(mbean, oname);
            
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception caught while registering mbean " + mbean.getName(), e);            
            throw new EventManagementException("Failed to register mbean", e);
        }
    }

    public synchronized DispatcherState getState() {
        return state;
    }

    private synchronized void setState(DispatcherState state) {
        this.state = state;
    }

    /**
     * Called over JMX. Returns false if a shutdown is already in progress or done. Otherwise it
     * sets STOPPING and returns true at once, while a separate thread stops the nodes and exits
     * the JVM. dirty selects the dirty policy and its 5 s timeout instead of the clean 30 s.
     */
    @Override
    public synchronized boolean shutdown(boolean dirty) {

        logger.info("Shutdown requested");

        if (getState() == DispatcherState.STOPPING || getState() == DispatcherState.STOPPED) {
            logger.warning("Dispatcher is already shutting down");
            return false;
        }

        setState(DispatcherState.STOPPING);
        
        ShutdownPolicy policy = dirty ? ShutdownPolicy.dirty : ShutdownPolicy.clean;
        
        logger.fine("Starting shutdown thread");
        
        Thread thread = new ShutdownThread(policy);
        thread.start();

        logger.fine("Shutdown started");
        
        return true;
    }

    @Override
    public String getType() {
        return "Dispatcher";
    }

    @Override
    public String getGroup() {
        return null;
    }

    @Override
    public String getStatus() {
        return getState().name();
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    @Override
    public String getName() {
        return name;
    }
    
    /**
     * @return the grcUtil
     */
    public GRCUtil getGrcUtil() {
        return grcUtil;
    }
    
    /**
     * Returns null, after logging a warning, before start has created the GRC reader.
     */
    public synchronized String getParameter(String name) {

        if (grcUtil == null) {
            logger.warning("GRC parameter " + name + " requested, but GRC reader is not initialised");
            return null;
        }

        return grcUtil.getParameter(name);
    }

    /**
     * Does the blocking part of shutdown off the caller's thread and finishes with System.exit, so
     * the JMX call that triggered it can return first.
     */
    class ShutdownThread extends Thread {

        ShutdownPolicy policy = ShutdownPolicy.clean;
        long timeout = DEFAULT_CLEAN_SHUTDOWN_TIMEOUT;
        
        /**
         * Derives the timeout from the policy: 30000 ms for clean, 5000 ms for dirty.
         */
        ShutdownThread(ShutdownPolicy policy) {
            this.policy = policy;
            setName("Shutdown thread");
            if (policy == ShutdownPolicy.clean) {
                timeout = DEFAULT_CLEAN_SHUTDOWN_TIMEOUT;
            } else {
                timeout = DEFAULT_DIRTY_SHUTDOWN_TIMEOUT;
            }
       }

        /**
         * Lets the caller set the timeout directly instead of deriving it from the policy.
         */
        ShutdownThread(ShutdownPolicy policy, long timeout) {
            this.policy = policy;
            setName("Shutdown thread");
            this.timeout = timeout;
       }

        @Override
        public void run() {

            logger.info("Executing " + policy + " shutdown");

            setState(DispatcherState.STOPPING);

            boolean shutOk = true;

            try {

                // Returns false when nodes are still running after the timeout. A clean shutdown
                // that misses its 30 s gets a second 5 s attempt, so it can wait about 35 s in
                // all.
                if (!processingNodeManager.shutdown(policy, timeout)) {
                    logger.warning("Failed to stop all nodes within " + timeout + " ms");
                    if (policy == ShutdownPolicy.clean) {
                        // retry once more with the shorter dirty timeout
                        if (!processingNodeManager.shutdown(policy, DEFAULT_DIRTY_SHUTDOWN_TIMEOUT)) {
                            logger.severe("Failed to shutdown all nodes");
                            shutOk = false;
                        }
                    }
                }

            } catch (Exception e) {
                logger.log(Level.WARNING, "Exception caught while shutting down", e);
                shutOk = false;
            }

            logger.info("Exiting");

            // Exit status is 0 on success, and 1 if an exception was thrown or both clean attempts
            // failed.
            if (shutOk) {
                System.exit(0);
            } else {
                System.exit(1);
            }
       }
    }

    /**
     * Accepts exactly one positional word unless -h is given. -h prints usage to stdout and exits
     * 0; a wrong count prints usage to stderr and exits 1. valueOf is case-sensitive, so "Start"
     * is reported as unknown and exits 1.
     */
    private static CommandLineAction parseArguments(String[] args) {

        BooleanArgument help = new BooleanArgument("-h", "Describe command line args");
        ArgumentParser parser = new ArgumentParser();
        parser.addArgument(help);

        @SuppressWarnings("rawtypes")
        List extra = parser.parse(args);

        if (extra.size() != 1 && !help.getValue()) {
            PrintWriter err = new PrintWriter(System.err);
            parser.printUsage(err);
            err.close();
            System.exit(1);
        }

        if (help.getValue()) {
            PrintWriter out = new PrintWriter(System.out);
            parser.printUsage(out);
            out.close();
            System.exit(0);
        }

        String action = extra.get(0).toString();
        try {
            return CommandLineAction.valueOf(action); 
        } catch (IllegalArgumentException e) {            
            System.err.println("Unknown command " + action);
            System.exit(1);
        }

        // Needed only to compile, since the compiler cannot see that System.exit does not return.
        return null;
    }

    /**
     * @param args - [-h] (start | stop | reconfig | status)
     */
    public static void main(String[] args) {

        // start runs the engine in this JVM. Every other action connects to a running dispatcher
        // through DispatcherClient's MBean proxy and makes one call on it.
        CommandLineAction action = parseArguments(args);

        try {               
            if (action == CommandLineAction.start) {                                             
                Dispatcher.getCurrentInstance().start();               
            } else  {
                DispatcherClient client = new DispatcherClient();
                DispatcherMBean dispatcherProxy = client.getDispatcherProxy();
                switch (action) {                
                case stop: 
                    // Requests a clean shutdown. false means the remote dispatcher was already
                    // stopping or stopped.
                    if (!dispatcherProxy.shutdown(false)) {
                        logger.warning("Failed to shutdown Dispatcher");
                    }
                    break;
                case status:
                    System.out.println("Status: " + dispatcherProxy.getStatus());
                    break;
                case reconfig:
                    logger.warning("Reconfig not supported");
                    break;
                // start is handled in the branch above, so no declared action reaches here.
                default:                                   
                    System.err.println("Unknown action " + action);
                    System.exit(1);
                }
            }

        } catch (Exception e) {
            // Covers failure to start and failure to reach the remote dispatcher.
            e.printStackTrace(System.err);             
            System.exit(1);
        }       
    }
    
}
