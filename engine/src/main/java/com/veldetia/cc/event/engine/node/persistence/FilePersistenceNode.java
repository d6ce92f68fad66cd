/*
 * Writes notifications as single text lines to an alarm log through a log4j logger, using an
 * appender built with a daily date pattern. setFile must run before handleEvent, because it
 * creates the appender that handleEvent writes through and that SHUTDOWN closes. The logger,
 * appender and layout are static, so all instances share them, and each setFile call adds one more
 * appender to the same logger.
 */
package com.veldetia.cc.event.engine.node.persistence;

import com.veldetia.cc.event.engine.ProcessingNodeBase;
import com.veldetia.cc.event.engine.config.ConfigurationException;
import com.veldetia.cc.event.engine.util.ADUtil;
import com.veldetia.cc.event.engine.util.EMUtil;
import com.veldetia.cc.event.engine.util.FlatFileFormat;
import com.veldetia.cc.event.pojo.Event;
import com.veldetia.cc.event.pojo.Notification;
import com.veldetia.cc.event.pojo.ad18.AlarmNotification;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class FilePersistenceNode extends ProcessingNodeBase {

    public static final String FILE_PATH_GRC_NAME = "logfile";
    private static Category alarmLogger = Logger.getLogger(FilePersistenceNode.class);
    private static VeldetiaDailyRollingFileAppender veldetiaDailyRollAppender;
    private static PatternLayout patternLayout = new PatternLayout();

    public FilePersistenceNode(String name) {
        this.setName(name);
    }

    public void setFile(File file) throws ConfigurationException {
        // A file that does not exist yet is accepted. Only null or an existing file that cannot be
        // written is rejected.
        if (file == null || (file.exists() && !file.canWrite())) {
            logger.log(Level.WARNING, "Provided file {0} is invalid", file);
            throw new ConfigurationException("File for persistence is not defined or is not writable: " + file);
        }
        doConfigureLogger(file);
    }

    private static void doConfigureLogger(File file) throws ConfigurationException {
        try {
            // The pattern writes just the message and a line separator, so each log line is
            // exactly the text built in handleEvent.
            patternLayout.setConversionPattern("%m%n");
            veldetiaDailyRollAppender = new VeldetiaDailyRollingFileAppender(patternLayout, file.getAbsolutePath(), "'.'yyyyMMdd");
            veldetiaDailyRollAppender.setAppend(true);
            alarmLogger.addAppender(veldetiaDailyRollAppender);
            // Turning off additivity keeps alarm lines out of the parent loggers' appenders. Level
            // INFO lets the info call in handleEvent through.
            alarmLogger.setAdditivity(false);
            alarmLogger.setLevel(org.apache.log4j.Level.INFO);
        } catch (IOException e) {
            throw new ConfigurationException("Failed to open the alarm log " + file, e);
        }

    }

    @Override
    protected boolean handleEvent(Event event) {

        String message = "";
        boolean isClearNotification = false;
        // Each supported type sets message and falls through to the single write below. The other
        // cases return before reaching it.
        switch (event.getEventType()) {
            case CLEAR_NOTIFICATION: {
                logger.log(Level.INFO, "Passing Clear notification EM10 to alarm log..");
                message = EMUtil.getEm10ClearNotificationEntry((Notification) event);
                isClearNotification = true;
                break;
            }
            case NOTIFICATION:
            case HEARTBEAT: {
                // AD-18 alarm, written to the alarm log file
                if (event instanceof AlarmNotification) {
                    logger.log(Level.INFO, "Passing AlarmNotification event to alarm log..");
                    // The AD-18 helper returns an array, and element 1 is the line that gets
                    // written.
                    message = ADUtil.getAD18FlatFileEntry(event, FlatFileFormat.DEFAULT_FORMAT)[1];
                } // Event manager notification, written to the same alarm log file
                else if (event instanceof Notification) {
                    logger.log(Level.INFO, "Passing Notification event to alarm log..");
                    message = EMUtil.getEm10NotificationEntry((Notification) event, FlatFileFormat.DEFAULT_FORMAT);
                }
                // An event of these types that is neither class leaves message empty, so an empty
                // line is written.
                break;
            }
            case SHUTDOWN: {
                veldetiaDailyRollAppender.close();
                return true;
            }
            case CLEAR_ACKNOWLEDGED: {
                return true;
            }
            default: {
                logger.log(Level.WARNING, "Unsupported notification type: {0}", event.getEventType());
                return true;
            }
        }
        try {
            logger.info("Passing message to alarm logger");
            alarmLogger.info(message);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error handling event - {0}", e.getMessage());
        }
        // Clear notifications return false after being written, while notifications and heartbeats
        // return true.
        return !isClearNotification;
    }
}
