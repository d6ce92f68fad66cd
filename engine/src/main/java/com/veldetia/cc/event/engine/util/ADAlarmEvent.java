/*
 * Flattens a heartbeat or alarm notification into a record of string fields for the alarm output
 * formats. Converting an alarm copies its data, cutting each text field to a fixed maximum length
 * and mapping severity and alarm type to display words; dates are formatted as yyyyMMdd and times
 * as HHmmss. The dispatcher name is read once from the current Dispatcher and cached in a static
 * field shared by all records.
 */
package com.veldetia.cc.event.engine.util;

import com.veldetia.cc.event.engine.Dispatcher;
import com.veldetia.cc.event.engine.heartbeat.HeartbeatNotification;
import com.veldetia.cc.event.pojo.AlarmSeverity;
import com.veldetia.cc.event.pojo.ad18.AlarmNotification;
import com.veldetia.cc.event.pojo.ad18.AlarmType;

import java.text.SimpleDateFormat;

public class ADAlarmEvent {
	int	version	= 1;

	String	distName;				// client
	static String dispatcherName;		// dispatcher
	long	serial;
	String	applName;
	String	subsystemName;
	String	date;
	String	time;
	String	code;
	String	category;
	String	eventtype;
	String	severity;
	String	categtext;
	String	text;                   // alarmtext
	String	addtext;

	/**
	 * Each construction makes sure the static dispatcher name is loaded before any record is used.
	 */
	private ADAlarmEvent() {
            getDispatcherName();        // sets class field
	}

	/**
	 * Only date and time come from the heartbeat; the text fields stay null and the serial stays
	 * zero.
	 */
	public static ADAlarmEvent convert(HeartbeatNotification heartbeat) {
		ADAlarmEvent ae = new ADAlarmEvent();

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		ae.date = dateFormat.format(heartbeat.getGenerationTime());
		dateFormat.applyPattern("HHmmss");
		ae.time = dateFormat.format(heartbeat.getGenerationTime());

		return ae;
	}

	public static ADAlarmEvent convert(AlarmNotification alarm) {
		ADAlarmEvent ae = new ADAlarmEvent();

		ae.serial = alarm.getId();
		ae.severity = toString(alarm.getSeverity());
		// Each limit is a maximum character count: a 60-character component name, for example, is
		// stored as its first 49 characters.
		ae.applName = trunc(alarm.getComponentName(), 49);
		ae.distName = trunc(alarm.getClientId(), 132);
		ae.subsystemName = trunc(alarm.getModuleName(), 49);
		ae.code = trunc(alarm.getAlarmId(), 49);
		ae.category = trunc(alarm.getCategory(), 49);
		ae.categtext = trunc(alarm.getCategoryText(), 49);
		ae.text = trunc(alarm.getAlarmText(), 511);
		ae.addtext = trunc(alarm.getMessage(), 512);
		ae.eventtype = toString(alarm.getAlarmType());

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		ae.date = dateFormat.format(alarm.getGenerationTime());
		dateFormat.applyPattern("HHmmss");
		ae.time = dateFormat.format(alarm.getGenerationTime());

		return ae;
	}

	/**
	 * Synchronized lazy load: the first call reads the distname parameter and later calls return
	 * the cached value; if the parameter yields null, it is looked up again on the next call.
	 */
	public synchronized static String getDispatcherName() {
		if (dispatcherName == null) {
			dispatcherName = Dispatcher.getCurrentInstance().getParameter("distname");
		}
		return dispatcherName;
	}

	public String getAddtext() {
		return addtext;
	}

	public String getApplName() {
		return applName;
	}

	public String getCategory() {
		return category;
	}

	public String getCategtext() {
		return categtext;
	}

	public String getCode() {
		return code;
	}

	public String getDate() {
		return date;
	}

	public String getDistName() {
		return distName;
	}

	public String getEventtype() {
		return eventtype;
	}

	public long getSerial() {
		return serial;
	}

	public String getSeverity() {
		return severity;
	}

	public String getSubsystemName() {
		return subsystemName;
	}

	public String getText() {
		return text;
	}

	public String getTime() {
		return time;
	}

	public int getVersion() {
		return version;
	}

	public static String trunc(String s, int maxLength) {
		// Null becomes an empty string, so converted alarm fields are never null.
		return s == null ? "" : s.length() > maxLength ? s.substring(0, maxLength) : s;
	}

	public static String toString(AlarmSeverity severity) {
		// A null severity is treated as INFO; any constant other than the three named ones gives
		// Default.
		switch (severity == null ? AlarmSeverity.INFO : severity) {
		case INFO:
			return "Info";

		case WARNING:
			return "Warning";

		case ERROR:
			return "Error";

		default:
			return "Default";
		}
	}

        public static String toString(AlarmType type) {
		// No null check here: a null type makes the switch throw NullPointerException.
		switch (type) {
		case processing:
			return "Processing failure";

                case communication:
                        return "Communications failure";

                case equipment:
                        return "Equipment failure";

                case qos:
                        return "Quality of service failure";

                case environmental:
                        return "Environmental failure";

		default:
			return "Unknown failure type";
		}
	}


}
