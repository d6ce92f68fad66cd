/*
 * Reads clear_alarm_interval from the dispatcher's parameters and creates and starts a
 * ClearAlarmInputNode only when the value parses to a positive integer. Otherwise no processing
 * node is set and the feature stays off, with a log entry explaining why.
 */
package com.veldetia.cc.event.engine.node.input.em10;

import com.veldetia.cc.event.engine.Dispatcher;
import com.veldetia.cc.event.engine.xmlconfig.NodeContentHandlerBase;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ClearAlarmInputNodeContentHandler extends NodeContentHandlerBase {
    private static final Logger logger = Logger.getLogger(ClearAlarmInputNodeContentHandler.class.getName());

    public static final String XML_NAMESPACE = "EM10_CLEAR_INPUT";

    public static final String INTERVAL_GRC_NAME = "clear_alarm_interval"; // node execution interval config param

    /**
     * Constructor. Creates clear alarm node and starts it. Reads the node execution interval from GRC.
     *
     * @param nodeName
     */
    public ClearAlarmInputNodeContentHandler(final String nodeName) {
        String strInterval = Dispatcher.getCurrentInstance().getParameter(INTERVAL_GRC_NAME);
        // The value stays 0 when parsing fails, and the positivity check below then treats it as
        // disabled.
        int interval = 0;
        if (strInterval != null) {
            try {
                interval = Integer.parseInt(strInterval);
            } catch (Exception e) {
                // After a parse failure the interval is still 0, so the else branch below logs a
                // second warning. Example: "abc" gives two warnings, while "0" or "-5" gives one.
                logger.log(Level.WARNING, "GRC parameter ["+INTERVAL_GRC_NAME+"] value: {0} is invalid. Clear alarm feature is disabled.", strInterval);
            }

            if (interval > 0) {
                ClearAlarmInputNode node = new ClearAlarmInputNode(nodeName, interval);
                setProcessingNode(node);
                // Polling is scheduled here, so the node begins polling as soon as the
                // configuration is read.
                node.begin();
            } else {
                logger.log(Level.WARNING, "GRC parameter ["+INTERVAL_GRC_NAME+"] value: {0} is invalid. Clear alarm feature is disabled.", strInterval);
            }

        } else {
            logger.log(Level.INFO, "GRC parameter ["+INTERVAL_GRC_NAME+"] is not defined. Clear alarm feature is disabled.");
        }

    }

}
