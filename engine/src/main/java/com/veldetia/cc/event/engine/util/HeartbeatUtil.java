package com.veldetia.cc.event.engine.util;

import com.veldetia.cc.event.engine.heartbeat.HeartbeatNotification;
import com.veldetia.cc.event.pojo.Event;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A utility class that determines how heartbeat notification are represented.
 * 
 */

public class HeartbeatUtil {

    /**
     * Construct a Notification entry for TCP
     * 
     * @param event
     *            the event
     * @return the TCP heartbeat notification
     */
    public static String getTCPEntry(Event event) {
        // Every heartbeat builder casts to HeartbeatNotification, so passing any other Event type
        // throws ClassCastException.
        ADAlarmEvent ae = ADAlarmEvent.convert((HeartbeatNotification) event);
        StringBuilder sb = new StringBuilder();

        // The key here is "alarmText", whereas alarm entries use "alarmtext". Lines end in "\n" on
        // every platform.
        sb.append("MDS HEARTBEAT BEGIN").append("\n").append("dispatcher=").append(ADAlarmEvent.getDispatcherName()).append("\n").append("date=").append(ae.getDate()).append("\n").append("time=")
                .append(ae.getTime()).append("\n").append("alarmText=").append(HeartbeatUtil.getHeartbeatMessage(event)).append("\n").append("MDS HEARTBEAT END\n");

        return sb.toString();

    }

    /**
     * Construct a Notification entry for SMTP
     * 
     * @param event
     *            the event
     * @return the SMTP heartbeat notification
     */
    public static String getSMTPEntry(Event event) {

        ADAlarmEvent ae = ADAlarmEvent.convert((HeartbeatNotification) event);
        StringBuilder sb = new StringBuilder();

        sb.append("dispatcher=").append(ADAlarmEvent.getDispatcherName()).append("\n").append("date=").append(ae.getDate()).append("\n").append("time=").append(ae.getTime()).append("\n")
                .append("alarmText=").append(HeartbeatUtil.getHeartbeatMessage(event)).append("\n");
        return sb.toString();

    }

    /**
     * Construct a Notification entry for SMPP
     * 
     * @param event
     *            the event
     * @return the SMPP heartbeat notification
     */
    public static String getSMPPEntry(Event event) {
        ADAlarmEvent ae = ADAlarmEvent.convert((HeartbeatNotification) event);
        StringBuilder sb = new StringBuilder();

        sb.append("HEARTBEAT:").append(ADAlarmEvent.getDispatcherName()).append(":").append(ae.getDate()).append(":").append(ae.getTime()).append(":").append(HeartbeatUtil.getHeartbeatMessage(event));

        return sb.toString();

    }

    /**
     * Construct a Notification entry for SNMP
     * 
     * @param event
     *            the event
     * @return the SNMP heartbeat notification
     */
    public static String[] getSNMPEntry(Event event) {
        ADAlarmEvent ae = ADAlarmEvent.convert((HeartbeatNotification) event);
        // Uses the same 15-slot layout as the alarm SNMP entry: dispatcher at index 1, date at 5,
        // time at 6, event type at 9, message at 12. All other slots are empty.
        return new String[] { "", ADAlarmEvent.getDispatcherName(), "", "", "", ae.getDate(), ae.getTime(), "", "", event.getEventType().toString(), "", "", HeartbeatUtil.getHeartbeatMessage(event), "",
                "No action necessary." };
    }

    /**
     * Construct a Notification entry for FLATFILE
     * 
     * @param event
     *            the event
     * @return the FLATFILE heartbeat notification
     */
    public static String getFlatFileEntry(Event event) {
        return HeartbeatUtil.getHeartbeatMessage(event);
    }

    /**
     * Converts string date format to long (number of milliseconds)
     * 
     * @param event
     *            heartbeat event
     * @return long representation
     * @throws Exception
     *             if the heartbeat date cannot be parsed
     */
    public static Long convertDateTimeToMs(Event event) throws Exception {

        ADAlarmEvent ae = ADAlarmEvent.convert((HeartbeatNotification) event);
        // Date and time are joined with '-' so the string matches the parse pattern below.
        String dateString = ae.getDate() + "-" + ae.getTime();
        // Parses in the JVM default time zone, so the result depends on it. Only a ParseException
        // is turned into the checked Exception below.
        DateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmss");
        long ms = 0;

        try {
            Date date = formatter.parse(dateString);
            ms = date.getTime();

        } catch (ParseException ex) {
            throw new Exception("Failed to convert heartbeat notification date: " + dateString + " to long format");
        }

        return ms;

    }

    /**
     * Converts number of milliseconds to string date format [yyyyMMdd-HHmmss]
     * 
     * @param milis
     *            number of milliseconds elapsed since EPOC
     * @return string representation [yyyyMMdd-HHmmss]
     */
    public static String convertMsToDateTime(long milis) {

        // The inverse of convertDateTimeToMs in the same default zone. Milliseconds are dropped,
        // so a round trip truncates to whole seconds.
        DateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmss");
        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(milis);
        String dateInString = formatter.format(calendar.getTime());

        return dateInString;
    }

    private static String getHeartbeatMessage(final Event event) {
        return ((HeartbeatNotification) event).getMessage();
    }

}
