/*
 * Tests how the persistence node stores pojo notifications as cose Notification rows in the
 * eventmanagement-cose realm. A clear event without an event id must acknowledge the rows of its
 * client that match its alarm id. One clear-alarm poll round must send CLEAR_ACKNOWLEDGED once per
 * acknowledged row. An acknowledgement whose commit is blocked must wait in the downtime file.
 * DatabaseDowntimeTest also uses the alarm and row helpers.
 */
package com.veldetia.cc.event.engine.node.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.veldetia.cc.event.cose.Notification;
import com.veldetia.cc.event.engine.ProcessingNodeBase;
import com.veldetia.cc.event.engine.ProcessingNodeManager;
import com.veldetia.cc.event.engine.node.input.em10.ClearAlarmHandler;
import com.veldetia.cc.event.engine.node.input.em10.ClearAlarmInputNode;
import com.veldetia.cc.event.pojo.AlarmSeverity;
import com.veldetia.cc.event.pojo.Event;
import com.veldetia.cc.event.pojo.EventType;
import com.veldetia.cose.VeldetiaObjectStorageEngine;
import com.veldetia.cose.session.DomainManager;
import com.veldetia.cose.utils.vo.QueryRequest;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Storage of alarms and clear events in the realm eventmanagement-cose, and the clear-alarm poll.
 * Each test class runs in a JVM of its own, so the realm's database is this test's.
 */
public class DatabasePersistenceNodeTest {

    private static final File DIR = new File("target/db-test").getAbsoluteFile();

    /**
     * Builds an ERROR alarm from hostA, billing and rating, with the given id and alarm id, the
     * message "alarm <id>" and the current time.
     */
    static com.veldetia.cc.event.pojo.Notification alarm(long id, String alarmId) {
        com.veldetia.cc.event.pojo.Notification alarm = new com.veldetia.cc.event.pojo.Notification();
        alarm.setId(id);
        alarm.setClientId("hostA");
        alarm.setComponentName("billing");
        alarm.setModuleName("rating");
        alarm.setAlarmId(alarmId);
        alarm.setSeverity(AlarmSeverity.ERROR);
        alarm.setGenerationTime(new Date());
        alarm.setMessage("alarm " + id);
        return alarm;
    }

    /**
     * Reads every Notification row in the realm; the domain manager is closed in finally, even
     * when the query throws.
     */
    static List<Notification> rows() {
        DomainManager dm = VeldetiaObjectStorageEngine.getRealm("eventmanagement-cose").getDomainManager();
        try {
            return dm.query(Notification.class, 0, -1, new QueryRequest()).getList();
        } finally {
            dm.close();
        }
    }

    /**
     * Linear search for the row whose event id equals the pojo id given; it returns null when none
     * matches.
     */
    static Notification row(long eventId) {
        for (Notification n : rows()) {
            if (n.getEventId() == eventId) {
                return n;
            }
        }
        return null;
    }

    @Test
    public void storesAlarmsAcknowledgesMatchingRowsAndSendsClearAlarms() throws Exception {
        // An in-memory H2 database that DB_CLOSE_DELAY=-1 keeps open until the JVM exits, so the
        // rows outlive each connection and the lock connection below reaches the same database.
        System.setProperty("hibernate.connection.url", "jdbc:h2:mem:store;DB_CLOSE_DELAY=-1");
        DIR.mkdirs();
        DatabasePersistenceNode node = new DatabasePersistenceNode("db", new File(DIR, "store-downtime.txt").getPath());

        node.handleEvent(alarm(101, "E1"));
        node.handleEvent(alarm(102, "E2"));
        Notification stored = row(101);
        // The pojo severity ERROR must become the row's notification type, and the client id its
        // origin host.
        assertEquals("ERROR", stored.getNotificationType().name());
        assertEquals("hostA", stored.getOriginHost());
        assertFalse(stored.isAcknowledged());

        // a clear event without event id acknowledges the rows of its client that match its fields
        com.veldetia.cc.event.pojo.Notification clear = new com.veldetia.cc.event.pojo.Notification();
        clear.setEventType(EventType.CLEAR_NOTIFICATION);
        clear.setClientId("hostA");
        clear.setAlarmId("E1");
        // Only the client and alarm id are set; E1 matches row 101 alone, and the acknowledger
        // recorded must be the client id.
        node.handleEvent(clear);
        assertTrue(row(101).isAcknowledged());
        assertEquals("hostA", row(101).getAcknowledgedBy());
        assertFalse(row(102).isAcknowledged());

        // the clear-alarm poll marks the acknowledged row sent and sends it on
        ClearAlarmInputNode clearNode = new ClearAlarmInputNode("clear", 60);
        final BlockingQueue<Event> sent = new LinkedBlockingQueue<Event>();
        ProcessingNodeBase sink = new ProcessingNodeBase("sink") {
            protected boolean handleEvent(Event event) {
                sent.add(event);
                return true;
            }
        };
        ProcessingNodeManager manager = new ProcessingNodeManager();
        manager.add(sink);
        manager.link(clearNode, sink);
        // run is called directly for a single poll round.
        new ClearAlarmHandler(clearNode).run();
        Event cleared = sent.poll(10, TimeUnit.SECONDS);
        assertEquals(EventType.CLEAR_ACKNOWLEDGED, cleared.getEventType());
        // The cleared event must carry the row's event id, 101, as its id.
        assertEquals(101, cleared.getId());
        assertTrue(row(101).isClearTrapSent());
        // A second round must find the row already marked sent and send nothing; poll waits one
        // second and returns null.
        new ClearAlarmHandler(clearNode).run();
        assertNull(sent.poll(1, TimeUnit.SECONDS));

        // an acknowledgement whose commit fails waits in the downtime file and is stored with the next event
        node.handleEvent(alarm(103, "E3"));
        // A second connection to the same in-memory database updates row 103 without committing
        // and holds its row lock, so the node's acknowledgement commit is expected to fail.
        Connection lock = DriverManager.getConnection("jdbc:h2:mem:store", "sa", "");
        lock.setAutoCommit(false);
        lock.createStatement().executeUpdate("UPDATE NOTIFICATION SET MESSAGE = 'locked' WHERE EVENT_ID = 103");
        clear.setAlarmId("E3");
        node.handleEvent(clear);
        // The rollback releases the lock and keeps 'locked' out of the row's message.
        lock.rollback();
        lock.close();
        // The blocked acknowledgement must not be in the database yet.
        assertFalse(row(103).isAcknowledged());
        node.handleEvent(alarm(104, "E4"));
        // Handling alarm 104 must replay the waiting acknowledgement from store-downtime.txt.
        assertTrue(row(103).isAcknowledged());
    }
}
