/*
 * Creates a FilePersistenceNode for a configuration node, reading the alarm log path from the
 * dispatcher parameter logfile. A missing, empty or relative value raises ConfigurationException,
 * and setFile can still reject an unwritable file before the node is registered.
 */
package com.veldetia.cc.event.engine.node.persistence;

import com.veldetia.cc.event.engine.Dispatcher;
import com.veldetia.cc.event.engine.config.ConfigurationException;
import com.veldetia.cc.event.engine.util.FileUtil;
import com.veldetia.cc.event.engine.xmlconfig.NodeContentHandlerBase;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class FilePersistenceNodeContentHandler extends NodeContentHandlerBase {

    private Logger logger = Logger.getLogger(FilePersistenceNodeContentHandler.class.getName());
    public static final String XML_NAMESPACE = "FILE_PERSISTER";
    public static final String FILE_PATH_GRC_NAME = "logfile";

    public FilePersistenceNodeContentHandler(String nodeName) throws ConfigurationException {
        FilePersistenceNode node = new FilePersistenceNode(nodeName);
        String filePath = Dispatcher.getCurrentInstance().getParameter(FILE_PATH_GRC_NAME);
        if (filePath == null || filePath.isEmpty()) {
            throw new ConfigurationException("GRC parameter [" + FILE_PATH_GRC_NAME + "] not defined");
        }
        if (!FileUtil.isAbsolute(filePath)) {
            logger.log(Level.SEVERE, "GRC parameter [" + FILE_PATH_GRC_NAME + "] value: {0} must refer to an absolute path.", filePath);
            throw new ConfigurationException("Value for " + FILE_PATH_GRC_NAME + " must refer to an absolute path.");
        }
        // The node is registered only after setFile has configured its logger, so a registered
        // node always has an appender to write to.
        node.setFile(new File(filePath));
        setProcessingNode(node);
    }
}
