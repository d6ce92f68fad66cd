/*
 * Opens a JMX connection over RMI to an MBean server and hands out typed proxies for the
 * dispatcher and for its severity filter MBean. Each constructor builds or takes a service URL and
 * passes it to connect, which returns the connection that the constructor stores. The proxy
 * getters then bind interfaces to fixed object names over that one connection. Every failure,
 * whether in building the URL, connecting or creating a proxy, is logged and surfaces as an
 * EventManagementException.
 */
package com.veldetia.cc.event.engine.jmx.client;

import com.veldetia.cc.event.engine.DispatcherMBean;
import com.veldetia.cc.event.engine.EventManagementException;
import com.veldetia.cc.event.engine.config.GRCUtil;
import com.veldetia.cc.event.engine.node.filter.SimpleSeverityFilter;
import com.veldetia.cc.event.engine.node.filter.SimpleSeverityFilterMBean;
import com.veldetia.cc.event.engine.node.input.ad18.AD18ProtocolInputNodeContentHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class DispatcherClient
{
    private MBeanServerConnection connection;
    /**
     * Object name of the dispatcher MBean used by getDispatcherProxy; proxy calls reach the server
     * only if it registered the dispatcher under exactly this name.
     */
    private String dispatcherName = "com.veldetia.cc.event:type=Dispatcher,name=Dispatcher";

    private static final Logger logger = Logger.getLogger(DispatcherClient.class.getName());

    public DispatcherClient() throws EventManagementException
    {
        try
        {
            // The management_port system property takes precedence; without it the port is derived
            // from the GRC configuration.
            String jmxPort = System.getProperty("management_port");
            if (jmxPort == null)
            {
                // Addition happens before string concatenation, so a configured port of "5000"
                // gives "5001". A non-numeric value makes parseInt throw, and the generic catch
                // below wraps that as a URL failure.
                jmxPort = Integer.parseInt(new GRCUtil().getParameter(AD18ProtocolInputNodeContentHandler.PORT_GRC_NAME)) + 1 + "";
            }
            if (jmxPort == null)
            {
                throw new EventManagementException("Property com.sun.management.jmxremote.port not defined");
            }
            JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + jmxPort + "/jmxrmi");
            this.connection = connect(url);
        }
        catch (EventManagementException e)
        {
            // Rethrown unchanged so that the exception from connect is not wrapped a second time
            // by the generic handler below.
            throw e;
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "Exception caught while initialising", e);
            throw new EventManagementException("Failed to construct JMX URL", e);
        }
    }

    public DispatcherClient(int port) throws EventManagementException
    {
        this("localhost", port);
    }

    public DispatcherClient(String host, int port) throws EventManagementException
    {
        try
        {
            JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi");
            this.connection = connect(url);
        }
        catch (EventManagementException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "Exception caught while initialising", e);
            throw new EventManagementException("Failed to construct JMX URL", e);
        }
    }

    public DispatcherClient(JMXServiceURL serviceURL) throws EventManagementException
    {
        this.connection = connect(serviceURL);
    }

    private MBeanServerConnection connect(JMXServiceURL serviceURL) throws EventManagementException
    {
        try
        {
            // Only the MBean server connection is returned and kept by the caller; the connector
            // object itself is not stored anywhere.
            JMXConnector connector = JMXConnectorFactory.connect(serviceURL);
            return connector.getMBeanServerConnection();
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "Exception caught while connecting to " + serviceURL, e);
            throw new EventManagementException("Failed to connect to " + serviceURL, e);
        }
    }

    public DispatcherMBean getDispatcherProxy() throws EventManagementException
    {
        try
        {
            // Building the proxy does not contact the server. A malformed object name fails here,
            // while a missing MBean surfaces only when a proxy method is called. The final true
            // makes the proxy also act as a notification emitter.
            return MBeanServerInvocationHandler.newProxyInstance(connection, new ObjectName(
                dispatcherName), DispatcherMBean.class, true);
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "Failed to create Dispatcher proxy", e);
            throw new EventManagementException("Failed to create Dispatcher proxy", e);
        }
    }

    public SimpleSeverityFilterMBean getSimpleSeverityFilterProxy() throws EventManagementException
    {
        try
        {
            // The object name comes from the same static builder the server-side filter defines,
            // so client and server agree on it.
            return MBeanServerInvocationHandler.newProxyInstance(connection, new ObjectName(
                SimpleSeverityFilter.getMbeanObjectName()), SimpleSeverityFilterMBean.class, true);
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "Failed to create SimpleSeverityFilter proxy", e);
            throw new EventManagementException("Failed to create SimpleSeverityFilter proxy", e);
        }
    }
}
