/*
 * Subscribes to notifications from the JMX output node MBean on a remote server. It converts each
 * one to the engine's Notification type and queues it for callers to pull. Host and port must be
 * set through the setters before start, which connects and registers this object as listener.
 * handleNotification runs on the JMX delivery thread and feeds the queue that getNextEvent drains.
 * stop needs a prior successful start, since it uses the connection and object name set there.
 */
package com.veldetia.cc.event.engine.jmx.client;

import com.veldetia.cc.event.engine.EventManagementException;
import com.veldetia.cc.event.pojo.Notification;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServerConnection;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class JMXEventListener implements NotificationListener
{
    private String emHost = "localhost";
    private int emJMXPort;
    /**
     * Unbounded queue shared between the JMX delivery thread, which adds events, and callers of
     * getNextEvent, which remove them.
     */
    private LinkedBlockingQueue<Notification> events = new LinkedBlockingQueue<Notification>();
    ObjectName mbeanName;
    private MBeanServerConnection mbsc;
    private JMXConnector jmxc;
    private Logger logger = Logger.getLogger(getClass().getCanonicalName());

    public void start() throws EventManagementException
    {
        initJMX(emHost, emJMXPort);
    }

    public void stop() throws EventManagementException
    {
        try
        {
            mbsc.removeNotificationListener(mbeanName, this);
            jmxc.close();
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Failed to disconnect from Event Management JMX node", e);
            throw new EventManagementException("Failed to disconnect from Event Management JMX node", e);
        }
    }

    void initJMX(String host, int port) throws EventManagementException
    {
        try
        {
            JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi");
            // A null environment means the connector uses its default settings.
            jmxc = JMXConnectorFactory.connect(url, null);
            mbsc = jmxc.getMBeanServerConnection();

            mbeanName = new ObjectName("com.veldetia.cc.event:type=OutputNode,name=JMX Output Node,group=output");
            logger.finest("Add notification listener...");
            mbsc.addNotificationListener(mbeanName, this, null, null);
        }
        catch (Exception e)
        {
            try
            {
                // Closes a connector that was opened before a later step failed, such as adding
                // the listener. Errors from closing are ignored so that the original failure is
                // the one reported.
                if (jmxc != null)
                {
                    jmxc.close();
                }
            }
            catch (Exception ex)
            {
            }
            logger.log(Level.SEVERE, "Failed to connect to Event Management JMX node", e);
            throw new EventManagementException("Failed to connect to Event Management JMX node", e);
        }
    }

    @Override
    public void handleNotification(javax.management.Notification n, Object handback)
    {
        try
        {
            @SuppressWarnings("unchecked")
            Map<String, String> data = (Map<String, String>) n.getUserData();
            Notification emNotification = Notification.convertFromMap(data);
            events.add(emNotification);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public int getEmJMXPort()
    {
        return emJMXPort;
    }

    public void setEmJMXPort(int port)
    {
        this.emJMXPort = port;
    }

    public String getEmHost()
    {
        return emHost;
    }

    public void setEmHost(String host)
    {
        this.emHost = host;
    }

    public Notification getNextEvent(boolean block)
    {
        try
        {
            // With block set, take waits until an event arrives; without it, poll returns null on
            // an empty queue. An interrupt while waiting also yields null.
            if (block)
            {
                return events.take();
            }
            else
            {
                return events.poll();
            }
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static void main(String[] args) throws Exception
    {
        String host = args[0];
        int port = Integer.parseInt(args[1]);
        JMXEventListener listener = new JMXEventListener();
        listener.setEmHost(host);
        listener.setEmJMXPort(port);
        listener.start();
        // Runs until the process is killed, printing each event as it arrives.
        while (true)
        {
            Notification notification = listener.getNextEvent(true);
            System.out.println(notification);
        }
    }
}
