package com.veldetia.cc.event.engine.node.filter;

/**
 * Java interface class for JMX MBean component for Dispatcher SimpleSeverityFilter class. Check declared methods in this
 * class for methods available in JMX Mbean.
 * 
 */
public interface SimpleSeverityFilterMBean
{
    /**
     * Set Severity threshold parameter to SimpleSeverityFilter class.
     * 
     * @param severity value to be passed. Available values are: info, warning, error and none
     * @throws Exception When systems cannot accept that value.
     */
    public abstract void setSeverity(String severity) throws Exception;

    /**
     * Get current Severity threshold setting.
     * 
     * @return current severity threshold in lowercase
     */
    public abstract String getSeverity();
}
