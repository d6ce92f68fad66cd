/*
 * Turns a Notification into the text or value arrays sent over each delivery channel: a CSV or
 * multi-line flat-file entry, a clear-event block, a fifteen-slot SNMP array, key=value blocks for
 * TCP and SMTP, and a colon-joined SMPP line. Most builders format the generation time twice with
 * one formatter, as a yyyyMMdd date and an HHmmss time in the JVM default time zone. The SNMP, TCP
 * and SMTP builders also read the dispatcher name from the current Dispatcher's distname
 * parameter. getEM10FlatFileEntry pairs a file name with the text from getEm10NotificationEntry,
 * and clientToServerSeverity maps the client-side severity enum onto the server-side one.
 */
package com.veldetia.cc.event.engine.util;

import com.veldetia.cc.event.engine.Dispatcher;
import com.veldetia.cc.event.pojo.AlarmSeverity;
import com.veldetia.cc.event.pojo.Notification;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A utility class would provide formatting methods to get all the file entry for a particular file.
 * Here also there are some adding/removing functions which would modify the entry or provide different entries according to
 * event type severity and different controlled String entries that are a part of the file entry.
 * 
 */

public class EMUtil {

    /**
     * Sent as the protversion value in the TCP and SMTP key=value blocks; the other formats do not
     * carry it.
     */
    private static final String PROTOCOL_VERSION = "EM10";

    /*
     * the method returns file entries to be added to all files be it file dump or every severity file
     * logging is not done in this function
     */

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * Placed between quoted CSV fields; no separator follows the last field.
     */
    private static final String CSV_SEPARATOR  = ",";

    /**
     * Builds one flat-file entry. CSV yields a single line of nine double-quoted fields: date,
     * time, id, component, module, alarm id, client, severity and message. Any other format,
     * including DEFAULT_FORMAT, yields a header line and three tab-indented lines. Neither layout
     * ends with a line separator, so the caller supplies any terminator between entries, and null
     * fields other than the message are appended as the text null.
     */
    public static String getEm10NotificationEntry(Notification notification, FlatFileFormat format) {
        StringBuilder sb = new StringBuilder();
        // A new formatter on each call means no instance is shared between threads, since
        // SimpleDateFormat holds mutable state and is not thread-safe.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String date = dateFormat.format(notification.getGenerationTime());

        // Reusing the formatter with a new pattern gives the time of the same instant, so one
        // timestamp yields an eight-digit date and a six-digit time.
        dateFormat.applyPattern("HHmmss");
        String time = dateFormat.format(notification.getGenerationTime());

        switch (format) {
            //@formatter:off
            case CSV:
                // Each field is wrapped in double quotes and followed by a comma.
                sb.append(    "\""  ).append(date                        ).append(    "\"" ).append(CSV_SEPARATOR);
                sb.append(    "\""  ).append(time                        ).append(    "\"" ).append(CSV_SEPARATOR);
                sb.append(    "\""  ).append(notification.getId()        ).append(    "\"" ).append(CSV_SEPARATOR);
                sb.append(    "\""  ).append(notification.getComponentName()).append(    "\"" ).append(CSV_SEPARATOR);
                sb.append(    "\""  ).append(notification.getModuleName()  ).append(    "\"" ).append(CSV_SEPARATOR);
                sb.append(    "\""  ).append(notification.getAlarmId()      ).append(    "\"" ).append(CSV_SEPARATOR);
                sb.append(    "\""  ).append(notification.getClientId()    ).append(    "\"" ).append(CSV_SEPARATOR);
                sb.append(    "\""  ).append(notification.getSeverity()    ).append(    "\"" ).append(CSV_SEPARATOR);
                // The message is the only field passed through escapeDoubleQuotes, so it must not
                // be null in CSV format. It also gets no trailing comma.
                sb.append(    "\""  ).append(escapeDoubleQuotes(notification.getMessage())).append(    "\"" );
                break;
            //@formatter:off          
            default: 
                // For id 42 the header reads [date-time-42], followed by "component module" in
                // quotes and then the alarm id. After it come tab-indented lines for the client,
                // the severity and the message.
                sb.append(    "["  ).append(date                        ).append(    "-" ).append(time                        ).append(  "-"  ).append(notification.getId()).append("] ");
                
                sb.append(    "\"" ).append(notification.getComponentName()).append( " " ).append(notification.getModuleName() ).append("\" ");
                sb.append(            notification.getAlarmId()           ).append(LINE_SEPARATOR);
                sb.append( "\t" ).append("Event Notification From: "                    ).append(notification.getClientId()  ).append(LINE_SEPARATOR);
                sb.append( "\t" ).append(notification.getSeverity()                     ).append(  LINE_SEPARATOR);
                // Unlike the CSV branch, the message is appended unescaped, and a null message
                // appears as the text null.
                sb.append( "\t" ).append(notification.getMessage()                      ); 
                break;
        }
        return sb.toString();
    }

    /**
     * Doubles every double quote, the CSV convention for a quote inside a quoted field: a"b
     * becomes a""b. The pattern is a regular expression that matches a literal quote, and a null
     * input throws NullPointerException.
     */
    public static String escapeDoubleQuotes(String string) {
        return string.replaceAll("\"", "\"\"");
    }

    /**
     * Builds the multi-line text for a clear event, listing the filters it carries. A text field
     * that is null or empty is shown as a dash, and an id of 0 is shown as a dash in the Event Id
     * line.
     */
    public static String getEm10ClearNotificationEntry(Notification notification) {

        StringBuilder sb = new StringBuilder();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String date = dateFormat.format(notification.getGenerationTime());

        dateFormat.applyPattern("HHmmss");
        String time = dateFormat.format(notification.getGenerationTime());

        String sourceComponent = (notification.getComponentName() != null && !notification.getComponentName().isEmpty()) ? notification.getComponentName() : "-";

        String sourceModule = (notification.getModuleName() != null && !notification.getModuleName().isEmpty()) ? notification.getModuleName() : "-";

        String notificationCode = (notification.getAlarmId() != null && !notification.getAlarmId().isEmpty()) ? notification.getAlarmId() : "-";

        String clientHost = (notification.getClientId() != null && !notification.getClientId().isEmpty()) ? notification.getClientId() : "-";

        String additionalId = (notification.getAdditionalId() != null && !notification.getAdditionalId().isEmpty()) ? notification.getAdditionalId() : "-";

        String eventId = (notification.getId() == 0) ? "-" : String.valueOf(notification.getId());

        // The bracketed header uses the raw id, so an id of 0 prints 0 here while the Event Id
        // line below prints a dash.
        sb.append("[").append(date).append("-").append(time).append("-").append(notification.getId()).append("]");
        sb.append(" Clear event ").append(LINE_SEPARATOR);
        sb.append("\tFilters --> \n");
        sb.append("\t\t").append("Client: ").append(clientHost).append(LINE_SEPARATOR);
        sb.append("\t\t").append("Alarm Id: ").append(notificationCode).append(LINE_SEPARATOR);
        sb.append("\t\t").append("Module: ").append(sourceModule).append(LINE_SEPARATOR);
        sb.append("\t\t").append("Component: ").append(sourceComponent).append(LINE_SEPARATOR);
        sb.append("\t\t").append("Additional Id: ").append(additionalId).append(LINE_SEPARATOR);
        sb.append("\t\t").append("Event Id: ").append(eventId);

        return sb.toString();

    }

    /**
     * Returns fifteen positional values: client, dispatcher name, id, component, module, date,
     * time, alarm id, empty, event type, severity, empty, message, empty, and a fixed instruction
     * text. Event type and severity are converted with toString, so both must be non-null, while
     * the other values may be null.
     */
    public static String[] getEM10SNMPEntry(Notification notification) {
        // Read from the current Dispatcher on every call rather than cached.
        String dispatcher_name = Dispatcher.getCurrentInstance().getParameter("distname"); // dispatcher
                                                                                           // name

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String date = dateFormat.format(notification.getGenerationTime());

        dateFormat.applyPattern("HHmmss");
        String time = dateFormat.format(notification.getGenerationTime());

        return new String[] { notification.getClientId(), dispatcher_name, "" + notification.getId(), notification.getComponentName(), notification.getModuleName(), date, time, notification.getAlarmId(), "",
                notification.getEventType().toString(), notification.getSeverity().toString(), "", notification.getMessage(), "", "No special instructions." };

    }

    public static String getEM10TCPEntry(Notification notification) {
        String dispatcher_name = Dispatcher.getCurrentInstance().getParameter("distname"); // dispatcher
                                                                                           // name

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String date = dateFormat.format(notification.getGenerationTime());

        dateFormat.applyPattern("HHmmss");
        String time = dateFormat.format(notification.getGenerationTime());

        // Puts twelve key=value lines between the MDS ALARM BEGIN and MDS ALARM END markers. Every
        // line, including the end marker, ends in a bare \n whatever the platform. Null values
        // appear as the text null, because string concatenation renders them that way.
        return "MDS ALARM BEGIN\n" + "protversion=" + PROTOCOL_VERSION + "\n" + "client=" + notification.getClientId() + "\n" + "dispatcher=" + dispatcher_name + "\n"
                + "serialno=" + notification.getId() + "\n" + "application=" + notification.getComponentName() + "\n" + "subsystem=" + notification.getModuleName() + "\n"
                + "date=" + date + "\n" + "time=" + time + "\n" + "errcode=" + notification.getAlarmId() + "\n" + "eventtype=" + notification.getEventType() + "\n"
                + "severity=" + notification.getSeverity() + "\n" + "alarmtext=" + notification.getMessage() + "\n" + "MDS ALARM END\n";
    }

    public static String getEM10SMTPEntry(Notification notification) {
        String dispatcher_name = Dispatcher.getCurrentInstance().getParameter("distname"); // dispatcher
                                                                                           // name

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String date = dateFormat.format(notification.getGenerationTime());

        dateFormat.applyPattern("HHmmss");
        String time = dateFormat.format(notification.getGenerationTime());

        // Same twelve keys in the same order as the TCP entry, but with no markers. Lines are
        // joined with the platform line separator, and no separator follows alarmtext.
        return "protversion=" + PROTOCOL_VERSION + LINE_SEPARATOR + "client=" + notification.getClientId() + LINE_SEPARATOR + "dispatcher=" + dispatcher_name + LINE_SEPARATOR + "serialno="
                + notification.getId() + LINE_SEPARATOR + "application=" + notification.getComponentName() + LINE_SEPARATOR + "subsystem=" + notification.getModuleName() + LINE_SEPARATOR + "date=" + date
                + LINE_SEPARATOR + "time=" + time + LINE_SEPARATOR + "errcode=" + notification.getAlarmId() + LINE_SEPARATOR + "eventtype=" + notification.getEventType() + LINE_SEPARATOR + "severity="
                + notification.getSeverity() + LINE_SEPARATOR + "alarmtext=" + notification.getMessage();
    }

    public static String getEM10SMPPEntry(Notification notification) {

        // One line: the ALARM prefix, then id, module, alarm id, severity and message, each
        // preceded by a colon. No date, time or dispatcher name is included.
        return "ALARM:" + notification.getId() + ":" + notification.getModuleName() + ":" + notification.getAlarmId() + ":" + notification.getSeverity() + ":" + notification.getMessage();
    }

    /**
     * Returns two elements: index 0 is a file name built from the generation date, id and
     * severity, and index 1 is the getEm10NotificationEntry text in the requested format.
     */
    public static String[] getEM10FlatFileEntry(Notification notification, FlatFileFormat format) {

        String[] retval = new String[2];
        // logic to compose filename
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String date = dateFormat.format(notification.getGenerationTime());

        // For id 42 and a severity whose text is ERROR, this gives the eight-digit date, an
        // underscore, 42, a dot and ERROR. The time of day is not part of the name.
        String filename = date + "_" + notification.getId() + "." + notification.getSeverity();
        // If the composed name contains a space, it is cut at the first one, dropping that space
        // and everything after it.
        int spaceIndex = filename.indexOf(' ');
        if (spaceIndex != -1) {
            filename = filename.substring(0, spaceIndex);
        }
        retval[0] = filename;

        String entry = EMUtil.getEm10NotificationEntry(notification, format);
        retval[1] = entry;
        return retval;
    }

    /**
     * Converts client-side severity {@link com.veldetia.cc.event.client.vo.AlarmSeverity} to server-side severity {@link com.veldetia.cc.event.pojo.AlarmSeverity}
     * @param clientSeverity client-side severity
     * @return server-side severity
     */
    public static AlarmSeverity clientToServerSeverity(com.veldetia.cc.event.client.vo.AlarmSeverity clientSeverity) {
        switch (clientSeverity) {
            case INFO:
                return AlarmSeverity.INFO;
            case WARNING:
                return AlarmSeverity.WARNING;
            case ERROR:
                return AlarmSeverity.ERROR;
            // Any other client constant maps to null, so callers must handle a null result. A null
            // argument throws NullPointerException from the switch.
            default:
                return null;
        }
    }

}
