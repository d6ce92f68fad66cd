/*
 * Holds a minimum alarm severity and drops notification events whose severity ranks below it,
 * while letting every other event through. The threshold can be set directly as an enum, or as a
 * case-insensitive string through the MBean methods. The static object name lets a JMX client
 * reach the instance the dispatcher registers. filter reads the threshold field and the setters
 * write it, so a change applies to later filter calls.
 */
package com.veldetia.cc.event.engine.node.filter;

import com.veldetia.cc.event.engine.jmx.ManagerableComponent;
import com.veldetia.cc.event.pojo.AlarmSeverity;
import com.veldetia.cc.event.pojo.Event;
import com.veldetia.cc.event.pojo.EventType;
import com.veldetia.cc.event.pojo.Notification;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SimpleSeverityFilter implements NotificationFilter, SimpleSeverityFilterMBean, ManagerableComponent
{
    private static final Logger logger = Logger.getLogger(SimpleSeverityFilter.class.getName());

    /**
     * Overwritten by the constructor; used in log messages and returned by getName.
     */
    private String name = "Unknown";

    // Default severity level.
    public static final AlarmSeverity DEFAULT_SEVERITY = AlarmSeverity.INFO;

    // Filter severity level
    private AlarmSeverity severity = DEFAULT_SEVERITY;

    // Constants used to build the JMX MBean object name
    public static final String MBEAN_TYPE = "Filter";
    public static final String MBEAN_GROUP = "filtering";
    public static final String MBEAN_NAME_FOR_DISPATCHER = "Dispatcher Severity Filter";

    /**
     * Constructor
     * @param name - displayed in the administration interface
     */
    public SimpleSeverityFilter(String name)
    {
        this.name = name;
    }

    /**
     * Set the minimum severity
     * 
     * @param severity minimum needed severity for an alarm to pass
     */
    public void setAlarmSeverity(AlarmSeverity severity)
    {
        this.severity = severity;
    }

    /**
     * Get the minimum severity
     * 
     * @return minimum severity
     */
    public AlarmSeverity getAlarmSeverity()
    {
        return this.severity;
    }

    @Override
    public void setSeverity(String severity) throws Exception
    {
        // Null or empty input is not an error: it resets the threshold to DEFAULT_SEVERITY.
        if ((severity == null) || severity.isEmpty())
        {
            // Set default severity as current severity.
            this.severity = DEFAULT_SEVERITY;
            logger.log(Level.INFO, "[JMX] - [{0}] severity level is empty. Resetting to default severity level: {1}",
                new Object[] {name, this.severity.toString().toLowerCase()});
        }
        else
        {
            try
            {
                // Input is uppercased before lookup, so "warning" and "WARNING" resolve to the
                // same constant when a WARNING constant exists. Any string that matches no
                // constant name makes valueOf throw.
                this.severity = AlarmSeverity.valueOf(severity.toUpperCase());

                logger.log(Level.INFO, "[JMX] - [{0}] severity level is set to: {1}",
                    new Object[] {name, this.severity.toString().toLowerCase()});
            }
            catch (IllegalArgumentException iae)
            {
                logger.log(Level.SEVERE, "[JMX] - Invalid severity level of [{0}]: {1}", new Object[] {name,
                    severity});
                // The threshold is left unchanged on this path. The checked Exception carries the
                // message that a JMX client, such as the command-line controller, prints.
                throw new Exception("Invalid severity level: " + severity
                    + ". Please pass in only:\ninfo,warning,error or none", iae);
            }
        }
    }

    /* Returns the severity in lowercase */
    @Override
    public String getSeverity()
    {
        // Lowercase form of the enum name, the same spelling that setSeverity accepts.
        return severity.toString().toLowerCase();
    }

    /* (non-Javadoc)
     * @see com.veldetia.cc.event.engine.node.filter.NotificationFilter#filter(com.veldetia.cc.event.pojo.Event)
     */
    @Override
    public boolean filter(Event event) throws FilterException
    {
        // Only events that are Notification instances and are typed NOTIFICATION are compared;
        // anything else passes.
        if ((event instanceof Notification) && (event.getEventType() == EventType.NOTIFICATION))
        {
            Notification alarm = (Notification) event;
            // Ordering follows the AlarmSeverity declaration order. An alarm whose constant is
            // declared before the threshold returns false, and one equal to it or declared after
            // it passes.
            if (alarm.getSeverity().compareTo(severity) < 0)
            {
                logger.log(Level.FINEST, "Alarm [{0}] with severity level [{1}] is filtered by [{2}] severity filter"
                    + " configured at [{3}] level.", new Object[] {alarm.getAlarmId(), alarm.getSeverity(), name,
                    severity});
                return false;
            }
            else
                return true;
        }
        else
        {
            logger.finest("No filtering is required for this event.");
        }
        return true;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getType()
    {
        return MBEAN_TYPE;
    }

    @Override
    public String getGroup()
    {
        return MBEAN_GROUP;
    }

    /**
     * Utility method for creating MBean object name for Dispatcher's SimpleSeverityFilter.
     * 
     * @return MBean object name containing package, type, name and group of Dispatcher's MBean.
     */
    public static String getMbeanObjectName()
    {
        // JMX_DOMAIN_NAME comes from ManagerableComponent. The result is that domain followed by
        // ":type=Filter,name=Dispatcher Severity Filter,group=filtering", the name
        // DispatcherClient uses for its filter proxy.
        return JMX_DOMAIN_NAME + ":type=" + MBEAN_TYPE + ",name=" + MBEAN_NAME_FOR_DISPATCHER + ",group=" + MBEAN_GROUP;
    }    
}
