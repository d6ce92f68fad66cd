package com.veldetia.cc.event.engine.node.filter;

import com.veldetia.cc.event.engine.Dispatcher;
import com.veldetia.cc.event.engine.xmlconfig.NodeContentHandlerBase;
import com.veldetia.cc.event.pojo.AlarmSeverity;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Content handler creating the dispatcher severity filter node.
 * 
 */
public class SimpleSeverityFilterNodeContentHandler extends NodeContentHandlerBase
{
    public static final String XML_NAMESPACE = "SEVERITY_JMX_FILTER";
    // GRC names for dispatcher severity filtering.
    private static final String SEVERITY_GRC_NAME = "severity";
    private static final Logger logger = Logger.getLogger(SimpleSeverityFilterNodeContentHandler.class.getName());

    /**
     * Constructor
     * 
     * @param nodeName is the name of the node
     */
    public SimpleSeverityFilterNodeContentHandler(String nodeName)
    {
        super();

        // Get GRC value for filtering severity.
        String severityGrcParam = Dispatcher.getCurrentInstance().getParameter(SEVERITY_GRC_NAME);

        // Create filter chain
        FilterNode node = new FilterNode(nodeName);
        // The same instance is both added to the node and registered as an MBean, so the node and
        // the MBean share one filter.
        SimpleSeverityFilter filter = getSeverityFilter(severityGrcParam);
        node.addFilter(filter);

        // Register the filter as MBean under the Dispatcher
        try
        {
            // A registration failure is only logged. The filter stays in the node and still
            // filters, just without the MBean.
            Dispatcher.getCurrentInstance().registerMBean(filter);
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "Failed to register Dispatcher Severity Filter as MBean", e);
        }
        setProcessingNode(node);
    }

    /**
     * Gets an instance of SimpleSeverityFilter.
     * 
     * @param severityGrcParam - configured in GRC for dispatcher
     * @return the severity filter
     */
    protected SimpleSeverityFilter getSeverityFilter(String severityGrcParam)
    {
        SimpleSeverityFilter filter = new SimpleSeverityFilter(SimpleSeverityFilter.MBEAN_NAME_FOR_DISPATCHER);

        // A missing or empty parameter both fall back to the default. A blank but non-empty value
        // goes through valueOf, fails there and falls back with a warning.
        if ((severityGrcParam == null) || severityGrcParam.isEmpty())
        {
            filter.setAlarmSeverity(SimpleSeverityFilter.DEFAULT_SEVERITY);
            logger.log(Level.INFO,
                "GRC parameter [{0}] for dispatcher is invalid or not defined. Using default value ''{1}''.",
                new Object[] {SEVERITY_GRC_NAME, SimpleSeverityFilter.DEFAULT_SEVERITY.toString().toLowerCase()});
        }
        else
        {
            try
            {
                // Upper-casing lets lowercase values such as "warning" match the enum constant
                // names. An unknown name throws IllegalArgumentException, which is caught below.
                filter.setAlarmSeverity(AlarmSeverity.valueOf(severityGrcParam.toUpperCase()));
            }
            catch (IllegalArgumentException iae)
            {
                // Invalid severity parameter configured in GRC for dispatcher; fall back to the default severity.
                filter.setAlarmSeverity(SimpleSeverityFilter.DEFAULT_SEVERITY);
                logger
                    .log(
                        Level.WARNING,
                        "GRC parameter [{0}] for dispatcher is configured with invalid value - ''{1}''. Using default value ''{2}''.",
                        new Object[] {SEVERITY_GRC_NAME, severityGrcParam,
                            SimpleSeverityFilter.DEFAULT_SEVERITY.toString().toLowerCase()});
            }
        }

        return filter;
    }
}
