package com.veldetia.cc.event.engine.node.filter;

import com.veldetia.cc.event.engine.ProcessingNodeBase;
import com.veldetia.cc.event.engine.ProcessingNodeException;
import com.veldetia.cc.event.pojo.Event;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/** A processing node to filter out events.
 */
public class FilterNode extends ProcessingNodeBase
{
    private final Logger logger = Logger.getLogger(FilterNode.class.getName());

    /**
     * The list of the configured filters
     */
    private List<NotificationFilter> filters = new ArrayList<NotificationFilter>();

    public FilterNode()
    {
    }

    /**
     * Add a filter to the list of filters
     * 
     * @param filter Filter to add
     */
    public void addFilter(NotificationFilter filter)
    {
        // The order of adding sets the evaluation order. A null filter is accepted here and fails
        // only when an event is handled.
        filters.add(filter);
    }

    public FilterNode(String name)
    {
        this.setName(name);
    }

    /**
     * Checks if a notification passes all configured filters
     * 
     * @return true if the event passes all filters, false otherwise
     */
    @Override protected boolean handleEvent(Event event) throws ProcessingNodeException
    {
        // Filters run in the order they were added, and the first one that rejects the event stops
        // the chain. With no filters configured, every event passes.
        for (NotificationFilter filter : filters)
        {
            if (!filter.filter(event))
            {
                logger.finest("This event is filtered");
                return false;
            }
        }
        logger.finest("This event passed all filters");
        return true;
    }
}
