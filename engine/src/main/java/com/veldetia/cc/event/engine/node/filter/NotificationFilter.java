package com.veldetia.cc.event.engine.node.filter;

import com.veldetia.cc.event.pojo.Event;

/**
 * Interface for the filter chain elements
 */
public interface NotificationFilter
{
    /**
     * Filter a notification
     * @param event notification instance to check
     * @return true if the instance should be passed on, false otherwise
     * @throws FilterException
     */
    public boolean filter(Event event) throws FilterException;
}
