/*
 * Builds the database persistence node for a configuration node. It reads the downtime file path
 * from the GRC parameter dbdowntimefile, rejects a missing or relative value with
 * ConfigurationException, and then registers the node through setProcessingNode.
 */
package com.veldetia.cc.event.engine.node.persistence;

import com.veldetia.cc.event.engine.Dispatcher;
import com.veldetia.cc.event.engine.config.ConfigurationException;
import com.veldetia.cc.event.engine.config.GRCUtil;
import com.veldetia.cc.event.engine.util.FileUtil;
import com.veldetia.cc.event.engine.xmlconfig.NodeContentHandlerBase;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DatabasePersistenceNodeContentHandler extends NodeContentHandlerBase {

    private Logger logger = Logger.getLogger(DatabasePersistenceNodeContentHandler.class.getName());
    public static final String XML_NAMESPACE = "DATABASE_PERSISTER";
    private static final String DB_DOWNTIME_FILE_GRC_PARAM_NAME = "dbdowntimefile";

    public DatabasePersistenceNodeContentHandler(String nodeName) throws ConfigurationException {
        GRCUtil grc = Dispatcher.getCurrentInstance().getGrcUtil();

        String dbDowntimeFile = grc.getParameter(DB_DOWNTIME_FILE_GRC_PARAM_NAME);
        logger.log(Level.FINEST, "dbDowntimeFile is {0}", dbDowntimeFile);

        // Only a missing parameter is rejected here; an empty value goes on to the absolute-path
        // check.
        if (dbDowntimeFile == null) {
            throw new ConfigurationException("GRC parameter [" + DB_DOWNTIME_FILE_GRC_PARAM_NAME + "] not defined");
        }

        if (!FileUtil.isAbsolute(dbDowntimeFile)) {
            logger.log(Level.SEVERE, "GRC parameter [" + DB_DOWNTIME_FILE_GRC_PARAM_NAME + "] value: {0} must refer to an absolute path.", dbDowntimeFile);
            throw new ConfigurationException("Value for " + DB_DOWNTIME_FILE_GRC_PARAM_NAME + " must refer to an absolute path.");
        }

        // The path is passed on unchanged, and the file itself is created only when a persist
        // first fails.
        DatabasePersistenceNode node = new DatabasePersistenceNode(nodeName, dbDowntimeFile);
        setProcessingNode(node);
    }
}
