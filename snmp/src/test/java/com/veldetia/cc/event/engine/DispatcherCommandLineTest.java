/*
 * Runs the dispatcher as separate shell processes through bin/run, each given a generated GRC file
 * through RCFILE and an H2 database under DIR through JAVA_OPTS. The class setup starts one
 * dispatcher that all tests share; the tests then run in name order and build on each other: b
 * records em10Id for f and h, d changes the severity filter and sets it back, and h stops the
 * dispatcher and starts it again. An SNMP receiver in this JVM collects traps into a shared queue,
 * and output files in DIR are polled for expected text. Every process launched is recorded and
 * killed once the class finishes.
 */
package com.veldetia.cc.event.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.veldetia.cc.event.engine.jmx.client.DispatcherClient;
import com.veldetia.cc.event.engine.resource.Consumer;
import com.veldetia.cc.event.engine.resource.ResourceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * The dispatcher run as its users run it: bin/run with the README's commands, one dispatcher process
 * shared by the tests, in order; alarms go in over TCP and come out in the alarm log, as SNMP traps to a
 * receiver here and as JMX notifications to JMXEventListener.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DispatcherCommandLineTest {

    /**
     * Holds the configs, process outputs, alarm log, sequence file and database; its files are
     * deleted at the start of each run.
     */
    private static final File DIR = new File("target/command-line-test").getAbsoluteFile();
    /**
     * Resolved against the working directory, so the tests must run from a module one level below
     * bin.
     */
    private static final File RUN = new File("../bin/run").getAbsoluteFile();
    /**
     * OID prefix of the trap variables; variable n is VAR + n.
     */
    private static final String VAR = "1.3.6.1.4.1.2430.2.10.2.1.";
    /**
     * Filled by the receiver's thread and never drained, so trap() searches every trap received
     * since the class started.
     */
    private static final BlockingQueue<PDU> traps = new LinkedBlockingQueue<PDU>();
    private static final List<Process> processes = new ArrayList<Process>();
    /**
     * The dispatcher's JMX port is ad18Port + 1; tests b, e and g connect there.
     */
    private static int ad18Port;
    private static int em10Port;
    private static Process dispatcher;
    /**
     * Assigned by test b and read by tests f and h.
     */
    private static long em10Id;
    /**
     * Written by call() with the exit code of the last command it ran.
     */
    private static int exit;

    @BeforeClass
    public static void startDispatcher() throws Exception {
        // listFiles returns null when the directory does not exist yet. Old outputs are removed so
        // that waitFor cannot match text left from an earlier run.
        for (File f : DIR.listFiles() == null ? new File[0] : DIR.listFiles()) {
            f.delete();
        }
        DIR.mkdirs();
        // Port 0 lets the system choose a free UDP port, which is then written into the GRC file
        // as the NMS port.
        DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getLoopbackAddress(), 0));
        Snmp receiver = new Snmp(transport);
        receiver.addCommandResponder(event -> traps.add(event.getPDU()));
        receiver.listen();

        ad18Port = freePorts();
        // The EM10 port is offset by 2 because the JMX port takes ad18Port + 1.
        em10Port = ad18Port + 2;
        // The main config uses severity info, enables the snmp and jmx interfaces, and points an
        // SNMPv2c output with clear_alarm=yes at the local receiver; distname reappears as trap
        // variable 2.
        write("dispatcher.grc", "[dispatcher]\nad19port=" + ad18Port + "\nem10port=" + em10Port + "\nseqfile=" + DIR + "/seq\n"
            + "logfile=" + DIR + "/alarm.log\ndbdowntimefile=" + DIR + "/downtime.txt\nseverity=info\n"
            + "clear_alarm_interval=1\ndistname=testdispatcher\ninterfaces=snmp,jmx\n\n"
            + "[dispatcher.snmp.nms]\nhost=localhost\nport=" + transport.getListenAddress().getPort() + "\n"
            + "version=snmpv2c\nclear_alarm=yes\n\n[dispatcher.jmx.console]\n");
        // Returns only after "Dispatcher started" appears in the output; otherwise the assertion
        // fails and shows the output collected so far.
        dispatcher = start("dispatcher.grc", "dispatcher.out");
    }

    @AfterClass
    public static void stopProcesses() {
        for (Process process : processes) {
            // Covers the first dispatcher, the restarted one, the JMX listener and any commands
            // that are still running.
            process.destroyForcibly();
        }
    }

    /** The first of three free ports in a row: AD18, JMX (AD18 + 1) and EM10. */
    private static int freePorts() throws Exception {
        // Each attempt takes a new port from the system and keeps it only if the next two ports
        // can also be bound. A port taken by something else throws, and the loop tries again.
        while (true) {
            ServerSocket first = new ServerSocket(0);
            int port = first.getLocalPort();
            first.close();
            try {
                new ServerSocket(port + 1).close();
                new ServerSocket(port + 2).close();
                return port;
            } catch (Exception taken) {
                // try other ports
            }
        }
    }

    private static void write(String name, String text) throws Exception {
        FileWriter out = new FileWriter(new File(DIR, name));
        out.write(text);
        out.close();
    }

    private static String read(String name) throws Exception {
        File file = new File(DIR, name);
        // A file that is not there yet reads as empty, so waitFor can poll before the process has
        // created its output.
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }

    private static Process run(String grc, String output, String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add("sh");
        command.add(RUN.getPath());
        for (String arg : args) {
            command.add(arg);
        }
        // Standard error is merged into the output file, and redirecting to a file truncates it,
        // so each run starts with an empty output.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
            .redirectOutput(new File(DIR, output));
        builder.environment().put("RCFILE", new File(DIR, grc).getPath());
        // The database URL is passed as a system property named hibernate.*, which the storage
        // realm applies over its own configuration, so the database stays under DIR.
        builder.environment().put("JAVA_OPTS", "-Dhibernate.connection.url=jdbc:h2:" + DIR + "/db");
        Process process = builder.start();
        processes.add(process);
        return process;
    }

    private static Process start(String grc, String output) throws Exception {
        Process process = run(grc, output, "Dispatcher", "start");
        assertTrue(read(output), waitFor(output, "Dispatcher started"));
        return process;
    }

    /** Runs a command to its end: its output, with its exit code in {@link #exit}. */
    private static String call(String... args) throws Exception {
        // All commands share call.out, so two calls must not overlap; each call overwrites the
        // previous output.
        Process process = run("dispatcher.grc", "call.out", args);
        // If the command has not ended within 60 s, the test fails before exitValue is called,
        // since exitValue would throw on a running process.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        exit = process.exitValue();
        return read("call.out");
    }

    private static boolean waitFor(String file, String text) throws Exception {
        // Polls at most 300 times every 200 ms, about 60 s, and then checks once more.
        for (int i = 0; i < 300 && !read(file).contains(text); i++) {
            Thread.sleep(200);
        }
        return read(file).contains(text);
    }

    /** Sends the AD18 dialogue, with the line at index replaced where replacement is given; returns the answers. */
    private static List<String> ad18(int index, String replacement, String alarmText) throws Exception {
        // The complete dialogue has 14 lines, each answered with one line. With index 1 replaced
        // by "DATE=20261210", DATE arrives where CLIENT is expected, so the answer at position 1
        // should be ERROR.
        String[] lines = {"VERSION", "CLIENT=host1", "APPLICATION=billing", "SUBSYSTEM=rating", "DATE=20261210",
            "TIME=160000", "ERRCODE=E42", "CATEGORY=disk", "EVENTTYPE=2", "SEVERITY=ERROR", "CATEG_TEXT=storage",
            "ALARMTEXT=" + alarmText, "ADDTEXT=more", "QUIT"};
        if (replacement != null) {
            lines[index] = replacement;
        }
        List<String> answers = new ArrayList<String>();
        Socket socket = new Socket("localhost", ad18Port);
        socket.setSoTimeout(30000);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
        for (String line : lines) {
            out.println(line);
            String answer = in.readLine();
            answers.add(answer);
            // The dialogue stops at the first answer other than OK, so the list size shows how far
            // it got; a full run gives 14 answers.
            if (!"OK".equals(answer)) {
                break;
            }
        }
        socket.close();
        return answers;
    }

    private static String em10(String line) throws Exception {
        Socket socket = new Socket("localhost", em10Port);
        socket.setSoTimeout(30000);
        // Each EM10 event is one line on its own connection; the one-line answer is the assigned
        // id, or "0" when the event is refused.
        new PrintWriter(socket.getOutputStream(), true).println(line);
        String answer = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
        socket.close();
        return answer;
    }

    /** The first trap received so far, or within 10 s, whose variable index has the value. */
    private static PDU trap(int index, String value) throws InterruptedException {
        // Makes up to 100 passes with a 100 ms sleep after each, about 10 s. Matching traps are
        // not removed, so a later call can return a trap that an earlier call already matched.
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            for (PDU pdu : traps) {
                // A trap without that variable gives "null" here and simply does not match.
                if (value.equals(String.valueOf(pdu.getVariable(new OID(VAR + index))))) {
                    return pdu;
                }
            }
        }
        return null;
    }

    @Test
    public void aGraphWithACycleFailsTheStart() throws Exception {
        // Nodes a and b write to each other, so the graph has a cycle; a start with this graph
        // must fail rather than run.
        write("cycle.xml", "<dispatcher>\n"
            + "<node name=\"a\" class=\"com.veldetia.cc.event.engine.node.filter.SimpleSeverityFilterNodeContentHandler\">"
            + "<write nodeName=\"b\"/></node>\n"
            + "<node name=\"b\" class=\"com.veldetia.cc.event.engine.node.filter.SimpleSeverityFilterNodeContentHandler\">"
            + "<write nodeName=\"a\"/></node>\n</dispatcher>\n");
        // This config has its own port and sequence file, so the failed start does not disturb the
        // shared dispatcher.
        write("cycle.grc", "[dispatcher]\nad19port=" + freePorts() + "\nseqfile=" + DIR + "/cycle.seq\n"
            + "config_file=" + DIR + "/cycle.xml\n");
        Process process = run("cycle.grc", "cycle.out", "Dispatcher", "start");
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(1, process.exitValue());
        assertTrue(read("cycle.out"), read("cycle.out").contains("Linking errors"));
    }

    @Test
    public void aAnAlarmLogThatCannotBeOpenedFailsTheStart() throws Exception {
        write("log.xml", "<dispatcher><node name=\"File Persister\" "
            + "class=\"com.veldetia.cc.event.engine.node.persistence.FilePersistenceNodeContentHandler\"/></dispatcher>\n");
        // The log path goes through log.grc, which is a regular file, so the alarm log cannot be
        // created there and the start must exit with 1.
        write("log.grc", "[dispatcher]\nad19port=" + freePorts() + "\nseqfile=" + DIR + "/log.seq\n"
            + "config_file=" + DIR + "/log.xml\nlogfile=" + DIR + "/log.grc/alarm.log\n");
        Process process = run("log.grc", "log.out", "Dispatcher", "start");
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(1, process.exitValue());
        assertTrue(read("log.out"), read("log.out").contains("Failed to open the alarm log"));
    }

    @Test
    public void bAlarmsAreNumberedLoggedAndSentOn() throws Exception {
        run("dispatcher.grc", "listener.out", "JMXEventListener", "localhost", String.valueOf(ad18Port + 1));
        // Gives the listener time to connect over JMX before the alarms are sent, so that it sees
        // both of them.
        Thread.sleep(3000);

        // Index -1 with a null replacement sends the standard dialogue unchanged.
        List<String> answers = ad18(-1, null, "disk full");
        assertEquals(14, answers.size());
        assertFalse(answers.contains("ERROR"));
        em10Id = Long.parseLong(em10("ALARM|host2|20261210160100|comp|mod|A7|x1|WARNING|queue is long"));
        assertTrue(em10Id > 0);

        // The AD18 id is assigned by the dispatcher, so it is read from variable 3 of the trap.
        // EVENTTYPE=2 appears as "Equipment failure" in variable 10.
        PDU ad18Trap = trap(13, "disk full");
        assertNotNull(ad18Trap);
        String ad18Id = ad18Trap.getVariable(new OID(VAR + 3)).toString();
        assertEquals("Equipment failure", ad18Trap.getVariable(new OID(VAR + 10)).toString());
        assertNotNull(trap(3, String.valueOf(em10Id)));
        // Waits for the EM10 entry, which is the later of the two, before reading the log for
        // both.
        assertTrue(waitFor("alarm.log", "queue is long"));
        assertTrue(read("alarm.log").contains("[20261210-160000-" + ad18Id + "] \"billing rating\" disk/E42"));
        assertTrue(read("alarm.log").contains("[20261210-160100-" + em10Id + "] \"comp mod\" A7"));
        assertTrue(waitFor("listener.out", "alarmId=A7"));
        assertTrue(read("listener.out").contains("alarmId=E42"));
    }

    @Test
    public void cAnInputPortFreedAndMappedAgainKeepsAccepting() throws Exception {
        int port = freePorts();
        Properties connection = new Properties();
        connection.setProperty("socket.port", String.valueOf(port));
        BlockingQueue<Socket> accepted = new LinkedBlockingQueue<Socket>();
        // The first consumer does nothing; only the second one records accepted sockets.
        Consumer<Socket> first = socket -> { };
        Consumer<Socket> second = accepted::add;
        // Runs inside the test JVM, not the dispatcher. The port is mapped to first, then
        // unmapped, then mapped to second, and unused resources are freed; a connection must still
        // reach second.
        ResourceManager.mapResource(first, connection);
        ResourceManager.mapResource(first, null);
        ResourceManager.mapResource(second, connection);
        ResourceManager.freeUnusedResources();
        // Gives the listener time to start accepting before the connection is made.
        Thread.sleep(500);
        new Socket("localhost", port).close();
        assertNotNull(accepted.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void cBadInputIsRefused() throws Exception {
        // Each case replaces one line of the dialogue: DATE in place of CLIENT, HOST in place of
        // APPLICATION, the unknown severity FATAL, and event type 7. The dispatcher must answer
        // ERROR at exactly that line.
        assertEquals("ERROR", ad18(1, "DATE=20261210", "x").get(1));
        assertEquals("ERROR", ad18(2, "HOST=host1", "x").get(2));
        assertEquals("ERROR", ad18(9, "SEVERITY=FATAL", "x").get(9));
        assertEquals("ERROR", ad18(8, "EVENTTYPE=7", "x").get(8));
        assertEquals("0", em10("garbage"));
        assertEquals("0", em10("ALARM|host2|20261210160100|comp|mod|A7|x1|FATAL|bad severity"));
        assertEquals("0", em10("ALARM|host2|yesterday|comp|mod|A7|x1|INFO|bad time"));
    }

    @Test
    public void dTheSeverityFilterIsSteeredOverJmx() throws Exception {
        // The config starts with severity info, which the controller reports as 'INFO'.
        assertTrue(call("SeverityController", "-g").contains("'INFO'"));
        call("SeverityController", "-s", "none");
        assertEquals(0, exit);
        assertTrue(call("SeverityController", "-g").contains("'NONE'"));
        // With the filter at none, this alarm must not reach the alarm log.
        ad18(-1, null, "stopped by none");
        // An unknown level is rejected with exit code 1 and leaves the filter as it was.
        assertTrue(call("SeverityController", "-s", "bogus").contains("Invalid severity level: bogus"));
        assertEquals(1, exit);
        // Setting the filter back to info lets the later tests' alarms reach the outputs again.
        call("SeverityController", "-s", "info");
        ad18(-1, null, "after none");
        assertTrue(waitFor("alarm.log", "after none"));
        // Checked only after the later alarm has been logged.
        assertFalse(read("alarm.log").contains("stopped by none"));
    }

    @Test
    public void eNodeStatisticsAreReadOverJmx() throws Exception {
        MBeanServerConnection jmx = JMXConnectorFactory.connect(new JMXServiceURL(
            "service:jmx:rmi:///jndi/rmi://localhost:" + (ad18Port + 1) + "/jmxrmi")).getMBeanServerConnection();
        ObjectName input = new ObjectName("com.veldetia.cc.event:type=ProcessingNode,name=AD18 Input,group=processing");
        // Tests b and d alone send three complete AD18 dialogues through this node.
        assertTrue((Long) jmx.getAttribute(input, "NotificationCount") >= 3);
        assertEquals("started", jmx.getAttribute(input, "Status"));
        ObjectName log = new ObjectName("com.veldetia.cc.event:type=ProcessingNode,name=File Persister,group=processing");
        // All alarms have been written by now, so the persister's queue is empty.
        assertEquals(0, jmx.getAttribute(log, "QueueLength"));
        assertEquals("queuing", jmx.getAttribute(log, "Status"));
        assertTrue((Long) jmx.getAttribute(log, "MaxProcessTime") >= (Long) jmx.getAttribute(log, "AverageProcessTime"));
        assertTrue((Long) jmx.getAttribute(log, "MinProcessTime") >= 0);
    }

    @Test
    public void fAClearEventAcknowledgesTheAlarmAndAClearTrapFollows() throws Exception {
        // A CLEAR event leaves the middle fields empty and names the alarm to clear by its id in
        // the last field; a refusal would answer "0".
        assertFalse("0".equals(em10("CLEAR|host2|20261210160200|||||" + em10Id)));
        // The clear trap carries the cleared id in variable 16, and the log gets an entry naming
        // the same id.
        PDU clear = trap(16, String.valueOf(em10Id));
        assertNotNull(clear);
        assertEquals("testdispatcher", clear.getVariable(new OID(VAR + 2)).toString());
        assertTrue(read("alarm.log").contains("Event Id: " + em10Id));
    }

    @Test
    public void gStatusReconfigHelpAndUnknownCommands() throws Exception {
        assertTrue(call("Dispatcher", "status").contains("Status: RUNNING"));
        // The same status can be read directly over JMX through the client proxy.
        assertEquals("RUNNING", new DispatcherClient("localhost", ad18Port + 1).getDispatcherProxy().getStatus());
        assertTrue(call("Dispatcher", "reconfig").contains("Reconfig not supported"));
        assertTrue(call("Dispatcher", "-h").contains("-h"));
        // An unknown command prints a message and exits with 1.
        assertTrue(call("Dispatcher", "restart").contains("Unknown command restart"));
        assertEquals(1, exit);
    }

    @Test
    public void hStopEndsTheDispatcherAndIdsRiseAfterARestart() throws Exception {
        call("Dispatcher", "stop");
        assertEquals(0, exit);
        // The stop command returns at once, so the test then waits for the dispatcher process
        // itself to exit with 0.
        assertTrue(dispatcher.waitFor(90, TimeUnit.SECONDS));
        assertEquals(0, dispatcher.exitValue());

        // Restarts with the same config and sequence file; the dispatcher field still refers to
        // the stopped process, and the new one is killed with the rest after the class.
        start("dispatcher.grc", "restarted.out");
        // A new id above em10Id shows that the sequence carries on through seqfile instead of
        // starting again.
        assertTrue(Long.parseLong(em10("ALARM|host2|20261210170000|comp|mod|A8||ERROR|after restart")) > em10Id);
    }
}
