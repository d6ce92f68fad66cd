/*
 * Builds one AD18 alarm and one EM10 notification with fixed fields, then checks the exact text
 * that the ADUtil, EMUtil and HeartbeatUtil formatters produce for the flat-file, CSV, SNMP, TCP,
 * SMTP and SMPP outputs. Each assertion pins a field order, a separator or a default, so a change
 * to any of these shows up here. The heartbeat checks take the date from the heartbeat's own
 * generation time, so they do not depend on the day the test runs.
 */
package com.veldetia.cc.event.engine.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veldetia.cc.event.engine.heartbeat.HeartbeatNotification;
import com.veldetia.cc.event.pojo.AlarmSeverity;
import com.veldetia.cc.event.pojo.Notification;
import com.veldetia.cc.event.pojo.ad18.AlarmNotification;
import com.veldetia.cc.event.pojo.ad18.AlarmType;

import java.text.SimpleDateFormat;

import org.junit.Test;

/**
 * The layouts of AD18 alarms, EM10 notifications and heartbeats.
 */
public class EntryLayoutTest {

    @Test
    public void ad18AlarmLayouts() throws Exception {
        AlarmNotification alarm = new AlarmNotification();
        alarm.setId(42);
        alarm.setClientId("host1");
        alarm.setComponentName("billing");
        alarm.setModuleName("rating");
        // The time is parsed in the default time zone and formatted back in the same zone, which
        // is why the entries show 20261210 and 160000 again.
        alarm.setGenerationTime(new SimpleDateFormat("yyyyMMddHHmmss").parse("20261210160000"));
        alarm.setAlarmId("E42");
        alarm.setCategory("disk");
        // Event type "1" maps to AlarmType.communication, which the SNMP layout at index 9 renders
        // as "Communications failure".
        alarm.setAlarmType(ADUtil.eventTypeToAlarmType("1"));
        alarm.setSeverity(AlarmSeverity.ERROR);
        alarm.setCategoryText("storage");
        alarm.setAlarmText("disk \"full\"");
        alarm.setMessage("/var");
        assertEquals(AlarmType.communication, alarm.getAlarmType());

        // Element 0 is the file name, built as date_id.SEVERITY: date 20261210, id 42 and ERROR
        // give "20261210_42.ERROR". Element 1 is the entry text, whose AD18 lines are joined by
        // "\n".
        String[] flat = ADUtil.getAD18FlatFileEntry(alarm, FlatFileFormat.DEFAULT_FORMAT);
        assertEquals("20261210_42.ERROR", flat[0]);
        assertEquals("[20261210-160000-42] \"billing rating\" disk/E42\n\tAlarm from: host1\n\tERROR: storage\n"
            + "\tdisk \"full\"\n\t/var", flat[1]);
        // In the CSV layout every field is quoted and embedded quotes are doubled, so disk "full"
        // becomes "disk ""full""".
        assertEquals("\"20261210\",\"160000\",\"42\",\"billing\",\"rating\",\"disk\",\"E42\",\"host1\",\"ERROR\","
            + "\"storage\",\"disk \"\"full\"\"\",\"/var\"", ADUtil.getAD18FlatFileEntry(alarm, FlatFileFormat.lookup("csv"))[1]);
        String[] snmp = ADUtil.getAD18SNMPEntry(alarm);
        // The SNMP entry has 15 positions: 9 holds the alarm type text and 10 the severity.
        assertEquals(15, snmp.length);
        assertEquals("Communications failure", snmp[9]);
        assertEquals("ERROR", snmp[10]);
        assertTrue(ADUtil.getAD18TCPEntry(alarm).startsWith("MDS ALARM BEGIN\nprotversion=1\nclient=host1\n"));
        assertTrue(ADUtil.getAD18SMTPEntry(alarm).contains("\nerrcode=E42\n"));
        // The SMPP entry has colon-separated fields: id, module, alarm id, severity, alarm text
        // and message; the client and component are left out.
        assertEquals("ALARM:42:rating:E42:ERROR:disk \"full\":/var", ADUtil.getAD18SMPPEntry(alarm));
        // A missing severity falls back to INFO in the file name.
        alarm.setSeverity(null);
        assertEquals("20261210_42.INFO", ADUtil.getAD18FlatFileEntry(alarm, FlatFileFormat.DEFAULT_FORMAT)[0]);
    }

    @Test
    public void em10AndHeartbeatLayouts() throws Exception {
        Notification n = new Notification();
        n.setId(7);
        n.setClientId("host2");
        n.setComponentName("comp");
        n.setModuleName("mod");
        n.setAlarmId("A7");
        n.setSeverity(AlarmSeverity.WARNING);
        n.setMessage("queue is long");
        n.setGenerationTime(new SimpleDateFormat("yyyyMMddHHmmss").parse("20261210160100"));
        // The EM10 flat entry joins its lines with the platform separator rather than "\n", so the
        // expected text is built from it.
        String nl = System.getProperty("line.separator");

        assertArrayEquals(new String[] {"20261210_7.WARNING", "[20261210-160100-7] \"comp mod\" A7" + nl
            + "\tEvent Notification From: host2" + nl + "\tWARNING" + nl + "\tqueue is long"},
            EMUtil.getEM10FlatFileEntry(n, FlatFileFormat.DEFAULT_FORMAT));
        // The EM10 CSV uses the same quoting as AD18 but has nine fields, with no category or
        // category text.
        assertEquals("\"20261210\",\"160100\",\"7\",\"comp\",\"mod\",\"A7\",\"host2\",\"WARNING\",\"queue is long\"",
            EMUtil.getEm10NotificationEntry(n, FlatFileFormat.CSV));
        assertEquals("WARNING", EMUtil.getEM10SNMPEntry(n)[10]);
        assertTrue(EMUtil.getEM10TCPEntry(n).contains("protversion=EM10"));
        assertTrue(EMUtil.getEM10SMTPEntry(n).contains("severity=WARNING"));
        assertEquals("ALARM:7:mod:A7:WARNING:queue is long", EMUtil.getEM10SMPPEntry(n));
        assertTrue(EMUtil.getEm10ClearNotificationEntry(n).contains("Event Id: 7"));

        HeartbeatNotification heartbeat = new HeartbeatNotification();
        heartbeat.setMessage("alive");
        // The heartbeat sets its own generation time when it is created, so the expected date is
        // read back from it.
        String date = new SimpleDateFormat("yyyyMMdd").format(heartbeat.getGenerationTime());
        assertEquals("HEARTBEAT", HeartbeatUtil.getSNMPEntry(heartbeat)[9]);
        assertEquals("alive", HeartbeatUtil.getSNMPEntry(heartbeat)[12]);
        assertTrue(HeartbeatUtil.getTCPEntry(heartbeat).startsWith("MDS HEARTBEAT BEGIN\n"));
        assertTrue(HeartbeatUtil.getSMTPEntry(heartbeat).contains("date=" + date));
        assertTrue(HeartbeatUtil.getSMPPEntry(heartbeat).endsWith(":alive"));
        assertEquals("alive", HeartbeatUtil.getFlatFileEntry(heartbeat));
        // The millisecond value is a whole number of seconds. For example, 1765382400000 divided
        // by 1000 and multiplied back stays the same, while a value ending in 123 would not.
        assertEquals(HeartbeatUtil.convertDateTimeToMs(heartbeat).longValue() / 1000 * 1000,
            HeartbeatUtil.convertDateTimeToMs(heartbeat).longValue());
    }
}
