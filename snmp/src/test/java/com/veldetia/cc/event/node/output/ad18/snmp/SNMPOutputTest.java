/*
 * Starts a dispatcher inside the test JVM through Dispatcher.main, with the RCFILE system property
 * naming a GRC file written here. The XML graph sends events from a JMX output node to an SNMPv1
 * node, and the GRC file adds an SNMPv2c interface with severity warning, clear alarms and a
 * 1-second heartbeat. The tests hand events straight to the first root node and read the traps
 * from a local receiver's queue, telling v1 from v2c traps by PDU type and skipping heartbeats.
 * The queue is shared, so each test clears it before it sends anything.
 */
package com.veldetia.cc.event.node.output.ad18.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.veldetia.cc.event.engine.Dispatcher;
import com.veldetia.cc.event.engine.ProcessingNode;
import com.veldetia.cc.event.pojo.AlarmSeverity;
import com.veldetia.cc.event.pojo.Event;
import com.veldetia.cc.event.pojo.EventType;
import com.veldetia.cc.event.pojo.Notification;
import com.veldetia.cc.event.pojo.ad18.AlarmNotification;
import com.veldetia.cc.event.pojo.ad18.AlarmType;

import java.io.File;
import java.io.FileWriter;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * A dispatcher started in this JVM with a node graph of a JMX output node and an SNMPv1 node set up in
 * the XML, followed by the SNMPv2c interface of the GRC file (severity warning, clear alarms, heartbeat).
 * A receiver on localhost takes the traps.
 */
public class SNMPOutputTest {

    private static final String VAR = "1.3.6.1.4.1.2430.2.10.2.1.";
    /**
     * Filled by the receiver thread; next() and the heartbeat test take traps out of it.
     */
    private static final BlockingQueue<PDU> traps = new LinkedBlockingQueue<PDU>();
    /**
     * Collects notifications from the JMX output node's MBean.
     */
    private static final BlockingQueue<javax.management.Notification> jmx = new LinkedBlockingQueue<javax.management.Notification>();
    /**
     * Events handed to this node travel through the whole graph, including the SNMP outputs.
     */
    private static ProcessingNode first;

    @BeforeClass
    public static void startDispatcher() throws Exception {
        DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getLoopbackAddress(), 0));
        Snmp receiver = new Snmp(transport);
        receiver.addCommandResponder(event -> traps.add(event.getPDU()));
        receiver.listen();
        // The port the system assigned is written into both the XML graph and the GRC file, so
        // every trap comes back to this receiver.
        int port = transport.getListenAddress().getPort();

        File dir = new File("target/snmp-test").getAbsoluteFile();
        dir.mkdirs();
        write(new File(dir, "graph.xml"), "<dispatcher>\n"
            + "<node name=\"JMX Output\" class=\"com.veldetia.cc.event.engine.node.output.jmx.JMXContentHandler\">"
            + "<write nodeName=\"NMS v1\"/></node>\n"
            + "<node name=\"NMS v1\" class=\"" + SNMPContentHandler.class.getName() + "\" xmlns:SNMP=\"urn:snmp\">"
            + "<SNMP:connection host=\"localhost\" port=\"" + port + "\"/><SNMP:session version=\"snmpv1\"/></node>\n"
            + "</dispatcher>\n");
        // Only the snmp.v2 section sets severity, clear_alarm and a heartbeat; the v1 node in the
        // XML sets none of them.
        write(new File(dir, "test.grc"), "[dispatcher]\nseqfile=" + dir + "/seq\ndistname=testdispatcher\n"
            + "config_file=" + dir + "/graph.xml\ninterfaces=snmp\n"
            + "[dispatcher.snmp.v2]\nhost=localhost\nport=" + port + "\nversion=snmpv2c\nclear_alarm=yes\n"
            + "severity=warning\nheartbeat_interval=1\nheartbeat_message=alive\n");
        // A system property is used rather than an environment variable because the dispatcher
        // runs in this JVM.
        System.setProperty("RCFILE", dir + "/test.grc");

        Dispatcher.main(new String[] {"start"});
        // Read after main returns, because main sets up the current instance and its node graph.
        first = Dispatcher.getCurrentInstance().getProcessingNodeManager().getRootNodes().iterator().next();
        // The MBean is registered as "JMX Output Node", which is not the node name used in the
        // XML.
        ManagementFactory.getPlatformMBeanServer().addNotificationListener(
            new ObjectName("com.veldetia.cc.event:type=OutputNode,name=JMX Output Node,group=output"),
            (notification, handback) -> jmx.add(notification), null, null);
    }

    private static void write(File file, String text) throws Exception {
        FileWriter out = new FileWriter(file);
        out.write(text);
        out.close();
    }

    /** The next trap of the version (PDU.V1TRAP or PDU.TRAP) within 3 s that is not a heartbeat. */
    private static PDU next(int type) throws InterruptedException {
        // The deadline covers the whole search, not each poll; once the time has run out, poll
        // returns null at once.
        long end = System.currentTimeMillis() + 3000;
        // Every trap polled is removed from the queue, whether it is returned or skipped.
        for (PDU pdu; (pdu = traps.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (pdu.getType() == type && !"HEARTBEAT".equals(var(pdu, 10))) {
                return pdu;
            }
        }
        return null;
    }

    private static String var(PDU pdu, int index) {
        Variable variable = pdu.getVariable(new OID(VAR + index));
        // Returns null when the trap has no such variable.
        return variable == null ? null : variable.toString();
    }

    @Test
    public void alarmsGoOutAsTrapsAndJmxNotifications() throws Exception {
        AlarmNotification alarm = new AlarmNotification();
        alarm.setId(42);
        alarm.setClientId("host1");
        alarm.setAlarmId("E42");
        alarm.setAlarmType(AlarmType.equipment);
        alarm.setSeverity(AlarmSeverity.ERROR);
        alarm.setGenerationTime(new Date());
        traps.clear();
        first.process(alarm);

        PDUv1 v1 = (PDUv1) next(PDU.V1TRAP);
        // The v1 trap carries the trap number and enterprise OID in its own header fields and the
        // severity in variable 11.
        assertEquals(1, v1.getSpecificTrap());
        assertEquals("1.3.6.1.4.1.2430.2.10.3", v1.getEnterprise().toString());
        assertEquals("42", var(v1, 3));
        assertEquals("ERROR", var(v1, 11));
        PDU v2 = next(PDU.TRAP);
        // The v2c trap names its type in snmpTrapOID: suffix 0.1 for an alarm, 0.2 for a clear.
        assertEquals("1.3.6.1.4.1.2430.2.10.3.0.1", v2.getVariable(SnmpConstants.snmpTrapOID).toString());
        assertEquals("testdispatcher", var(v2, 2));
        assertEquals("Equipment failure", var(v2, 10));

        @SuppressWarnings("unchecked")
        Map<String, String> data = (Map<String, String>) jmx.poll(5, TimeUnit.SECONDS).getUserData();
        assertEquals("E42", Notification.convertFromMap(data).getAlarmId());

        // below the v2c output's severity: only the v1 node sends it
        Notification info = new Notification();
        info.setClientId("host2");
        info.setComponentName("comp");
        info.setModuleName("mod");
        info.setAlarmId("I1");
        info.setSeverity(AlarmSeverity.INFO);
        info.setGenerationTime(new Date());
        info.setMessage("fyi");
        first.process(info);
        assertEquals("INFO", var(next(PDU.V1TRAP), 11));
        // INFO is below the v2c output's warning threshold, so no v2c trap may arrive within the 3
        // s.
        assertNull(next(PDU.TRAP));
    }

    @Test
    public void clearAcknowledgedGoesOutWhereClearAlarmIsYes() throws Exception {
        Notification cleared = new Notification();
        cleared.setId(42);
        // Only the v2c output has clear_alarm set, so the clear goes out as a v2c trap that
        // carries the cleared id 42 in variable 16.
        cleared.setEventType(EventType.CLEAR_ACKNOWLEDGED);
        traps.clear();
        first.process(cleared);

        PDU v2 = next(PDU.TRAP);
        assertEquals("1.3.6.1.4.1.2430.2.10.3.0.2", v2.getVariable(SnmpConstants.snmpTrapOID).toString());
        assertEquals("42", var(v2, 16));
        assertEquals("testdispatcher", var(v2, 2));
        assertNull(next(PDU.V1TRAP));
    }

    @Test
    public void heartbeatsComeWithoutTrafficAtARateSetOverJmx() throws Exception {
        traps.clear();
        PDU heartbeat = null;
        // Stops at the first heartbeat, or when no trap at all arrives for 3 s; with a 1-second
        // interval, one is expected.
        for (PDU pdu; heartbeat == null && (pdu = traps.poll(3, TimeUnit.SECONDS)) != null; ) {
            heartbeat = "HEARTBEAT".equals(var(pdu, 10)) ? pdu : null;
        }
        assertNotNull(heartbeat);
        // The heartbeat_message from the GRC file arrives in variable 13.
        assertEquals("alive", var(heartbeat, 13));

        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("com.veldetia.cc.event:type=ProcessingNode,name=snmp.v2 Heartbeat,group=processing");
        // The rate starts at the GRC value heartbeat_interval=1, and setting it over JMX takes
        // effect at once.
        assertEquals(1L, server.getAttribute(name, "HeartbeatRate"));
        server.setAttribute(name, new Attribute("HeartbeatRate", 3600L));
        assertEquals(3600L, server.getAttribute(name, "HeartbeatRate"));
        // Lets any heartbeat that was already due go out before the queue is cleared; after that,
        // 2 s without a trap shows the new rate holds.
        Thread.sleep(1500);
        traps.clear();
        assertNull(traps.poll(2, TimeUnit.SECONDS));
    }
}
