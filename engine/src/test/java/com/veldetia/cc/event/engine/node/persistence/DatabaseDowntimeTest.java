/*
 * Tests the persistence node's downtime file against an H2 TCP server that is stopped and then
 * started again on the same port. Events handled while the server is down must be written to the
 * file. Handling the next event once the server is back must store them and empty the file.
 */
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
        // The port this server reports is used both in the connection URL and for the restart, so
        // the URL still works after the restart.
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
        // The first downtime line must begin with the fields shown, the message alarm 202 among
        // them.
        assertTrue(new String(Files.readAllBytes(downtime.toPath())).startsWith("NO|alarm 202|"));
        com.veldetia.cc.event.pojo.Notification piped = alarm(204, "E4");
        // A message with '|' and a newline must survive the file and reach the database unchanged.
        piped.setMessage("disk|full\nsee /var");
        node.handleEvent(piped);

        Server.createTcpServer("-tcpPort", String.valueOf(port), "-ifNotExists").start();
        // Handling E3 after the restart must also replay E2 and E4 from the file, leaving it
        // empty.
        node.handleEvent(alarm(203, "E3"));
        assertEquals("E2", row(202).getNotificationCode());
        assertEquals("E3", row(203).getNotificationCode());
        assertEquals("disk|full\nsee /var", row(204).getMessage());
        assertEquals(0, downtime.length());

        // a line that cannot be replayed stays in the file; the lines after it are stored
        String unreadable = "NO|disk|full|1|E5|ERROR|rating|billing|hostA|1|205|null|205\n";
        // The first line has thirteen '|' fields against the twelve of the E6 line, because its
        // message holds '|'.
        Files.write(downtime.toPath(), (unreadable + "NO|alarm 206|1|E6|ERROR|rating|billing|hostA|1|206|null|206\n").getBytes());
        node.handleEvent(alarm(207, "E7"));
        assertEquals("E6", row(206).getNotificationCode());
        assertEquals("E7", row(207).getNotificationCode());
        assertEquals(unreadable, new String(Files.readAllBytes(downtime.toPath())));
    }
}
