package com.veldetia.cc.event.engine.node.persistence;

import java.io.IOException;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Layout;

/**
 * The alarm log's appender: a new file a day, the old one renamed with the date pattern.
 */
public class VeldetiaDailyRollingFileAppender extends DailyRollingFileAppender {

    /**
     * The file is opened here, and an IOException reaches FilePersistenceNode as a
     * ConfigurationException.
     */
    public VeldetiaDailyRollingFileAppender(Layout layout, String filename, String datePattern) throws IOException {
        super(layout, filename, datePattern);
    }

}
