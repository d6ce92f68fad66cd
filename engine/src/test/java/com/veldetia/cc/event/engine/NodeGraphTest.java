/*
 * Tests the rules the node graph rests on. A graph that names a class that cannot be loaded must
 * fail with a ConfigurationException. The identity node must number events 0, 1, 2 and go on from
 * its sequence file when a new node is built on the same file. SimpleSeverityFilter must pass
 * alarms at or above its threshold. OutputNodeUtil must put an optional filter and heartbeat node
 * in front of an output node.
 */
package com.veldetia.cc.event.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.veldetia.cc.event.engine.config.ConfigurationException;
import com.veldetia.cc.event.engine.heartbeat.HeartbeatNode;
import com.veldetia.cc.event.engine.node.filter.FilterNode;
import com.veldetia.cc.event.engine.node.filter.SimpleSeverityFilter;
import com.veldetia.cc.event.engine.node.identity.IdentityGeneratorNode;
import com.veldetia.cc.event.engine.node.output.OutputNodeUtil;
import com.veldetia.cc.event.pojo.AlarmSeverity;
import com.veldetia.cc.event.pojo.Event;
import com.veldetia.cc.event.pojo.EventType;
import com.veldetia.cc.event.pojo.Notification;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The rules that the node graph rests on: reading it, numbering, severity thresholds and output chains.
 */
public class NodeGraphTest {

    /**
     * All the files these tests write live in this directory.
     */
    private static final File DIR = new File("target/graph-test").getAbsoluteFile();

    /**
     * Builds a notification with only the severity set; its type is NOTIFICATION from the
     * constructor.
     */
    private static Notification alarm(AlarmSeverity severity) {
        Notification alarm = new Notification();
        alarm.setSeverity(severity);
        return alarm;
    }

    @Test
    public void aNodeClassThatDoesNotExistFailsTheGraph() throws Exception {
        DIR.mkdirs();
        File xml = new File(DIR, "missing.xml");
        FileWriter out = new FileWriter(xml);
        // A graph with one node element whose class cannot be loaded.
        out.write("<dispatcher><node name=\"x\" class=\"com.example.NoSuchHandler\"/></dispatcher>");
        out.close();
        try {
            new ProcessingNodeManager().init(xml.toURI());
            fail("the graph names a class that does not exist");
        } catch (ConfigurationException e) {
            // The cause's message must name the class that could not be found.
            assertTrue(e.getCause().getMessage().contains("com.example.NoSuchHandler"));
        }
    }

    @Test
    public void theIdentityNodeNumbersEventsOnAcrossRestarts() throws Exception {
        DIR.mkdirs();
        File seq = new File(DIR, "identity.seq");
        // With no sequence file, the first id is expected to be 0.
        seq.delete();
        final BlockingQueue<Event> out = new LinkedBlockingQueue<Event>();
        ProcessingNodeManager manager = new ProcessingNodeManager();
        // Sink that collects every event it is handed and returns true for each one.
        ProcessingNodeBase sink = new ProcessingNodeBase("sink") {
            protected boolean handleEvent(Event event) {
                out.add(event);
                return true;
            }
        };
        manager.add(sink);

        IdentityGeneratorNode first = new IdentityGeneratorNode("identity");
        first.configure(seq);
        manager.add(first);
        manager.link(first, sink);
        first.process(alarm(AlarmSeverity.INFO));
        first.process(alarm(AlarmSeverity.INFO));
        // poll waits up to five seconds and returns null if no event arrives, which would fail
        // here with a NullPointerException.
        assertEquals(0, out.poll(5, TimeUnit.SECONDS).getId());
        assertEquals(1, out.poll(5, TimeUnit.SECONDS).getId());

        // A second node on the same file stands for a restart: it must go on at 2, not start again
        // at 0.
        IdentityGeneratorNode restarted = new IdentityGeneratorNode("identity again");
        restarted.configure(seq);
        manager.add(restarted);
        manager.link(restarted, sink);
        restarted.process(alarm(AlarmSeverity.INFO));
        assertEquals(2, out.poll(5, TimeUnit.SECONDS).getId());
    }

    @Test
    public void alarmsBelowTheThresholdStopAndNoneStopsThemAll() throws Exception {
        SimpleSeverityFilter filter = new SimpleSeverityFilter("test");
        // Every threshold, NONE included, is tried against the three alarm severities. An alarm
        // passes when its enum order is at or above the threshold's: threshold WARNING passes
        // WARNING and ERROR and stops INFO, and NONE, last in the order, stops all three.
        for (AlarmSeverity threshold : AlarmSeverity.values()) {
            // Thresholds are set by lower-case name.
            filter.setSeverity(threshold.name().toLowerCase());
            for (AlarmSeverity severity : new AlarmSeverity[] {AlarmSeverity.INFO, AlarmSeverity.WARNING, AlarmSeverity.ERROR}) {
                assertEquals(threshold + "/" + severity, severity.compareTo(threshold) >= 0, filter.filter(alarm(severity)));
            }
        }
        Notification clear = alarm(null);
        clear.setEventType(EventType.CLEAR_NOTIFICATION);
        // A clear event with no severity must pass even at NONE, the threshold left by the last
        // round of the loop.
        assertTrue("only alarms are filtered", filter.filter(clear));

        try {
            filter.setSeverity("critical");
            fail("an unknown level is refused");
        } catch (Exception e) {
            // A refused value must leave the threshold as it was, which is none from the loop.
            assertEquals("none", filter.getSeverity());
        }
        // An empty value is expected to reset the threshold to info, which passes every alarm.
        filter.setSeverity("");
        assertEquals("info", filter.getSeverity());
    }

    @Test
    public void outputNodesGetTheirFilterAndHeartbeatWhereSet() throws Exception {
        ProcessingNodeBase output = new ProcessingNodeBase("out") {
            protected boolean handleEvent(Event event) {
                return true;
            }
        };
        Properties props = new Properties();
        // A severity and a non-zero heartbeat interval must give the chain filter, heartbeat,
        // output, with the first two named after the output node.
        props.setProperty("severity", "error");
        props.setProperty("heartbeat_interval", "3600");
        props.setProperty("heartbeat_message", "alive");
        List<ProcessingNode> chain = OutputNodeUtil.propertiesToNodes(props, output);
        assertEquals(3, chain.size());
        assertEquals("out Filter", chain.get(0).getName());
        assertTrue(chain.get(0) instanceof FilterNode);
        assertEquals("out Heartbeat", chain.get(1).getName());
        // The interval text "3600" must be read as the number 3600.
        assertEquals(3600, ((HeartbeatNode) chain.get(1)).getHeartbeatRate());
        assertEquals("alive", ((HeartbeatNode) chain.get(1)).getHeartBeatMsg());
        assertSame(output, chain.get(2));

        // With interval 0 and no severity, the chain must be the output node alone.
        props.setProperty("heartbeat_interval", "0");
        props.remove("severity");
        assertEquals(1, OutputNodeUtil.propertiesToNodes(props, output).size());

        // An interval that is not a number must be refused with a non-empty message.
        props.setProperty("heartbeat_interval", "soon");
        try {
            OutputNodeUtil.propertiesToNodes(props, output);
            fail("a heartbeat interval that is not a number is refused");
        } catch (ConfigurationException expected) {
            assertFalse(expected.getMessage().isEmpty());
        }
    }
}
