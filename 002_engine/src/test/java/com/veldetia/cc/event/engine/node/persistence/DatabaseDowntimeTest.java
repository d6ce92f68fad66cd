package com.veldetia.cc.event.engine.node.persistence;

import static com.veldetia.cc.event.engine.node.persistence.DatabasePersistenceNodeTest.alarm;
import static com.veldetia.cc.event.engine.node.persistence.DatabasePersistenceNodeTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.h2.tools.Server;
import org.junit.Test;

/**
 * While the database cannot be reached, events wait in the downtime file; they are stored once it is back.
 */
public class DatabaseDowntimeTest {

    private static final File DIR = new File("target/db-test").getAbsoluteFile();

    @Test
    public void eventsWaitInTheDowntimeFileUntilTheDatabaseIsBack() throws Exception {
        DIR.mkdirs();
        new File(DIR, "down.mv.db").delete();
        Server server = Server.createTcpServer("-tcpPort", "0", "-ifNotExists").start();
        int port = server.getPort();
        System.setProperty("hibernate.connection.url",
            "jdbc:h2:tcp://localhost:" + port + "/" + DIR + "/down");
        File downtime = new File(DIR, "downtime.txt");
        downtime.delete();
        DatabasePersistenceNode node = new DatabasePersistenceNode("db", downtime.getPath());
        node.handleEvent(alarm(201, "E1"));

        server.stop();
        node.handleEvent(alarm(202, "E2"));
        assertTrue(new String(Files.readAllBytes(downtime.toPath())).startsWith("NO|alarm 202|"));

        Server.createTcpServer("-tcpPort", String.valueOf(port), "-ifNotExists").start();
        node.handleEvent(alarm(203, "E3"));
        assertEquals("E2", row(202).getNotificationCode());
        assertEquals("E3", row(203).getNotificationCode());
        assertEquals(0, downtime.length());
    }
}
