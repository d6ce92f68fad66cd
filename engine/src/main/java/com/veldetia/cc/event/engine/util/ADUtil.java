/*
 * Renders alarm notification events as text for each output channel: flat file (CSV or a readable
 * multi-line layout), mail body, TCP command block, SNMP value array and short SMPP message. Each
 * method checks the event type, casts the event to AlarmNotification, converts it through
 * ADAlarmEvent so fields are truncated and severity mapped, then joins the fields in its own fixed
 * order. Event types a method does not handle give null.
 */
package com.veldetia.cc.event.engine.util;

import com.veldetia.cc.event.pojo.AlarmSeverity;
import com.veldetia.cc.event.pojo.Event;
import com.veldetia.cc.event.pojo.EventType;
import com.veldetia.cc.event.pojo.ad18.AlarmNotification;
import com.veldetia.cc.event.pojo.ad18.AlarmType;

/**
 * Contains utility methods for manipulating AlarmNotification event data.
 * 
 */
public class ADUtil {
	private static final String CSV_SEPARATOR = ",";

	/**
	 * Returns the AlarmNotification event in a flat file format. 
     * If the AlarmNotification fields exceed the limits, they are truncated.
	 * The first value of the array contains the generated filename,
	 * the second value contains the entry.
	 */
	public static String[] getAD18FlatFileEntry(Event event, FlatFileFormat format) {
		String[] retval = new String[2];

		if (event.getEventType() == EventType.NOTIFICATION) {
			// The cast assumes every NOTIFICATION event is an AlarmNotification; any other class
			// throws ClassCastException here.
			final AlarmNotification alarmNotification = (AlarmNotification)event;
			final AlarmSeverity alarmSeverity = alarmNotification.getSeverity();
			final String severityString = getSeverityString(alarmSeverity);
			final ADAlarmEvent ae = ADAlarmEvent.convert(alarmNotification);
			// Name is date, serial and severity: for serial 42 at ERROR severity it is the
			// yyyyMMdd date followed by _42.ERROR.
			String filename = ae.getDate() + "_" + ae.getSerial() + "." + severityString;
			int spaceIndex = filename.indexOf(' ');
			if (spaceIndex != -1) {
				filename = filename.substring(0, spaceIndex);
			}
			retval[0] = filename;
			
			String entry;
			final StringBuilder sb = new StringBuilder();
			// A null format makes the switch throw NullPointerException; any value other than CSV
			// takes the multi-line layout.
			switch (format) {
				case CSV:
					// Every field is wrapped in double quotes and followed by a comma; only alarm
					// text and additional text have inner quotes doubled, so a"b is written as
					// a""b.
					sb.append("\"").append(ae.getDate()).append("\"").append(CSV_SEPARATOR);
					sb.append("\"").append(ae.getTime()).append("\"").append(CSV_SEPARATOR);
					sb.append("\"").append(ae.getSerial()).append("\"").append(CSV_SEPARATOR);  //3
					sb.append("\"").append(ae.getApplName()).append("\"").append(CSV_SEPARATOR);
					sb.append("\"").append(ae.getSubsystemName()).append("\"").append(CSV_SEPARATOR);
					sb.append("\"").append(ae.getCategory()).append("\"").append(CSV_SEPARATOR);
					sb.append("\"").append(ae.getCode()).append("\"").append(CSV_SEPARATOR);
					sb.append("\"").append(ae.getDistName()).append("\"").append(CSV_SEPARATOR); //8
					// Severity here is the upper-case word from getSeverityString, not the
					// mixed-case one stored in the record.
					sb.append("\"").append(severityString).append("\"").append(CSV_SEPARATOR);
					sb.append("\"").append(ae.getCategtext()).append("\"").append(CSV_SEPARATOR);
					sb.append("\"").append(escapeDoubleQuotes(ae.getText())).append("\"").append(CSV_SEPARATOR);  //11
					// The last field has no trailing separator, giving twelve fields per row.
					sb.append("\"").append(escapeDoubleQuotes(ae.getAddtext())).append("\""); // 12
					entry = sb.toString();

					break;
				default:
					// Layout: a bracketed date-time-serial header with application, subsystem and
					// category/code on the first line, then tab-indented lines for sender,
					// severity with category text, alarm text and additional text, with no
					// trailing newline.
					entry = new StringBuilder().
							append("[").append(ae.getDate()).append("-").append(ae.getTime()).append("-").
							append(ae.getSerial()).append("] ").
							append("\"").append(ae.getApplName()).append(" ").
							append(ae.getSubsystemName()).append("\" ").
							append(ae.getCategory()).append("/").
							append(ae.getCode()).append("\n").
							append("\tAlarm from: ").
							append(ae.getDistName()).append("\n").
							append("\t").append(severityString).append(": ").
							append(ae.getCategtext()).append("\n").
							append("\t").append(ae.getText()).append("\n").
							append("\t").append(ae.getAddtext()).toString();
					break;
			}
			retval[1] = entry;
			return retval;
		}
		return null;
	}

	public static String escapeDoubleQuotes(final String string) {
		// Each double quote becomes two; text coming from convert is never null, since trunc maps
		// null to an empty string.
		return string.replaceAll("\"", "\"\"");
	}

	/**
	 * Returns the event as a SMTP mail string.
	 */
	public static String getAD18SMTPEntry(Event event) {
		if (event.getEventType() == EventType.NOTIFICATION) {
			final AlarmNotification alarmNotification = (AlarmNotification)event;
			final AlarmSeverity alarmSeverity = alarmNotification.getSeverity();
			final String severityString = getSeverityString(alarmSeverity);
			final ADAlarmEvent ae = ADAlarmEvent.convert(alarmNotification);

			// Key=value lines joined by newlines; dispatcher comes from the cached static name
			// while client is the alarm's own client id, and the last line has no newline.
			return new StringBuilder().
			append("protversion=").append(ae.getVersion()).append("\n").
			append("client=").append(ae.getDistName()).append("\n").
			append("dispatcher=").append(ADAlarmEvent.getDispatcherName()).append("\n").
			append("serialno=").append(ae.getSerial()).append("\n").
			append("application=").append(ae.getApplName()).append("\n").
			append("subsystem=").append(ae.getSubsystemName()).append("\n").
			append("date=").append(ae.getDate()).append("\n").
			append("time=").append(ae.getTime()).append("\n").
			append("errcode=").append(ae.getCode()).append("\n").
			append("category=").append(ae.getCategory()).append("\n").
			append("eventtype=").append(ae.getEventtype()).append("\n").
			append("severity=").append(severityString).append("\n").
			append("categtext=").append(ae.getCategtext()).append("\n").
			append("alarmtext=").append(ae.getText()).append("\n").
			append("addtext=").append(ae.getAddtext()).toString();
		}
		return null;
	}

	/**
	 * Returns the event as a TCP command string.
	 */
	public static String getAD18TCPEntry(Event event) {
		if (event.getEventType() == EventType.NOTIFICATION) {
			final ADAlarmEvent ae = ADAlarmEvent.convert((AlarmNotification)event);
			final AlarmNotification alarmNotification = (AlarmNotification)event;
			final AlarmSeverity alarmSeverity = alarmNotification.getSeverity();
			final String severityString = getSeverityString(alarmSeverity);

			// Same key=value lines as the mail body, framed by begin and end marker lines, and
			// every line including the last ends in a newline.
			return new StringBuilder().
			append("MDS ALARM BEGIN\n").
			append("protversion=").append(ae.getVersion()).append("\n").
			append("client=").append(ae.getDistName()).append("\n").
			append("dispatcher=").append(ADAlarmEvent.getDispatcherName()).append("\n").
			append("serialno=").append(ae.getSerial()).append("\n").
			append("application=").append(ae.getApplName()).append("\n").
			append("subsystem=").append(ae.getSubsystemName()).append("\n").
			append("date=").append(ae.getDate()).append("\n").
			append("time=").append(ae.getTime()).append("\n").
			append("errcode=").append(ae.getCode()).append("\n").
			append("category=").append(ae.getCategory()).append("\n").
			append("eventtype=").append(ae.getEventtype()).append("\n").
			append("severity=").append(severityString).append("\n").
			append("categtext=").append(ae.getCategtext()).append("\n").
			append("alarmtext=").append(ae.getText()).append("\n").
			append("addtext=").append(ae.getAddtext()).append("\n").
			append("MDS ALARM END\n").toString();
		}
		return null;
	}

	/**
	 * Returns the event as a SNMP entry string.
	 */
	public static String[] getAD18SNMPEntry(Event event) {
		if (event.getEventType() == EventType.NOTIFICATION) {
			final AlarmNotification alarmNotification = (AlarmNotification)event;
			final AlarmSeverity alarmSeverity = alarmNotification.getSeverity();
			final String snmpSeverityString = getSeverityString(alarmSeverity);
			final ADAlarmEvent ae = ADAlarmEvent.convert(alarmNotification);

			// Fifteen values whose position carries their meaning, in the order client,
			// dispatcher, serial, application, subsystem, date, time, code, category, event type,
			// severity, category text, alarm text, additional text, then a constant instruction
			// text.
			return new String[]{
					ae.getDistName(),
					ADAlarmEvent.getDispatcherName(),
					""+ae.getSerial(),
					ae.getApplName(),
					ae.getSubsystemName(),
					ae.getDate(),
					ae.getTime(),
					ae.getCode(),
					ae.getCategory(),
					ae.getEventtype(),
					snmpSeverityString,
					ae.getCategtext(),
					ae.getText(),
					ae.getAddtext(),
					"No special instructions."
			};
		} else if (event.getEventType() == EventType.CLEAR_NOTIFICATION) {
			final AlarmNotification alarmNotification = (AlarmNotification)event;
			final ADAlarmEvent ae = ADAlarmEvent.convert(alarmNotification);

			// A clear notification yields just two values: the dispatcher name and the serial.
			return new String[]{
					ADAlarmEvent.getDispatcherName(),
					""+ae.getSerial()
			};
		}
		return null;
	}

	/** SNMP Severity string */
	public static String getSeverityString(AlarmSeverity alarmSeverity) {
		// Null and any constant other than INFO, WARNING and ERROR give INFO, unlike
		// ADAlarmEvent.toString, which gives Default for unknown constants.
		String snmpSeverityString = "INFO";	// Default severity
		if (alarmSeverity != null) {
			switch (alarmSeverity) {
				case INFO:
					snmpSeverityString = "INFO";
					break;
				case WARNING:
					snmpSeverityString = "WARNING";
					break;
				case ERROR:
					snmpSeverityString = "ERROR";
					break;
				default:
					snmpSeverityString = "INFO";
					break;
			}
		}
		return snmpSeverityString;
	}

	/**
	 * Returns event as SMPP entry.
	 */
	public static String getAD18SMPPEntry(Event event) {
		if (event.getEventType() == EventType.NOTIFICATION) {
			final AlarmNotification alarmNotification = (AlarmNotification)event;
			final AlarmSeverity alarmSeverity = alarmNotification.getSeverity();
			final String severityString = getSeverityString(alarmSeverity);
			final ADAlarmEvent ae = ADAlarmEvent.convert(alarmNotification);

			// One colon-separated line, for example ALARM:42:sub:E1:ERROR:text:more for serial 42
			// at ERROR severity.
			return "ALARM:" +
			ae.getSerial() + ":" +
			ae.getSubsystemName() + ":" +
			ae.getCode() + ":" +
			severityString + ":" +
			ae.getText() + ":" +
			ae.getAddtext();
		}
		return null;
	}

    public static AlarmType eventTypeToAlarmType(final String type) throws NumberFormatException {
		// The number is an index into the AlarmType declaration order, so "0" gives the first
		// constant; a non-numeric string throws NumberFormatException and an index outside the
		// constants throws ArrayIndexOutOfBoundsException.
		return AlarmType.values()[Integer.parseInt(type)];
    }

}
