package com.veldetia.cc.event.client.util;

import com.veldetia.cc.event.client.exception.EventException;
import com.veldetia.cc.event.client.vo.AlarmEvent;
import com.veldetia.cc.event.client.vo.AlarmSeverity;
import com.veldetia.cc.event.client.vo.ClearEvent;
import com.veldetia.cc.event.client.vo.Event;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * The EM10 client format: one line, fields separated by '|', the kind of event first.
 * <pre>
 * ALARM|client|yyyyMMddHHmmss|component|module|alarm id|additional id|INFO, WARNING or ERROR|message
 * CLEAR|client|yyyyMMddHHmmss|component|module|alarm id|additional id|event id
 * </pre>
 * Fields may be empty, but for the kind, the time and the severity; the message may hold '|'.
 */
public class EventUtil {

    public static final String ALARM = "ALARM";
    public static final String CLEAR = "CLEAR";

    public static Event decode(String line) throws EventException {
        // The limit of 9 keeps any '|' in the alarm message inside the last field:
        // "ALARM|c|t|p|m|a|b|INFO|x|y" gives fields[8] = "x|y". A positive limit also keeps
        // trailing empty fields.
        String[] fields = line.split("\\|", 9);
        Event event;
        // The kind is checked together with the count, so a CLEAR line holding an extra '|' splits
        // into 9 fields and is rejected.
        if (fields[0].equals(ALARM) && fields.length == 9) {
            AlarmEvent alarm = new AlarmEvent();
            try {
                // " warning " is accepted, but an empty or unknown severity makes valueOf throw.
                alarm.setAlarmSeverity(AlarmSeverity.valueOf(fields[7].trim().toUpperCase()));
            } catch (IllegalArgumentException e) {
                throw new EventException("Unknown severity: " + fields[7], e);
            }
            alarm.setAlarmMessage(fields[8]);
            event = alarm;
        } else if (fields[0].equals(CLEAR) && fields.length == 8) {
            ClearEvent clear = new ClearEvent();
            // Up to 18 digits always fits in a Long event id. An empty id passes, and the clear
            // then matches by its other fields.
            if (!fields[7].matches("\\d{0,18}")) {
                throw new EventException("Event id is not a number: " + fields[7]);
            }
            clear.setEventId(fields[7]);
            event = clear;
        } else {
            throw new EventException("Not an EM10 alarm or clear event: " + line);
        }
        // The common fields are set last. A bad time still throws, and no event is returned.
        event.setClientId(fields[1]);
        try {
            // A new formatter each call, since SimpleDateFormat is not thread-safe. It is lenient
            // and uses the default time zone, and text after the 14 digits is ignored.
            event.setEventGenerationDateTime(new SimpleDateFormat("yyyyMMddHHmmss").parse(fields[2]));
        } catch (ParseException e) {
            throw new EventException("Bad generation time: " + fields[2], e);
        }
        event.setComponentName(fields[3]);
        event.setModuleName(fields[4]);
        event.setAlarmId(fields[5]);
        event.setAdditionalId(fields[6]);
        return event;
    }
}
