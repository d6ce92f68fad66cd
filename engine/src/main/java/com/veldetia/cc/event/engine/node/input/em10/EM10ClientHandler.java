package com.veldetia.cc.event.engine.node.input.em10;

import com.veldetia.cc.event.client.exception.EventException;
import com.veldetia.cc.event.client.util.EventUtil;
import com.veldetia.cc.event.client.vo.ClearEvent;
import com.veldetia.cc.event.engine.config.ConfigurationException;
import com.veldetia.cc.event.engine.util.EMUtil;
import com.veldetia.cc.event.engine.util.IdentityGenerator;
import com.veldetia.cc.event.pojo.EventType;
import com.veldetia.cc.event.pojo.Notification;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads incoming notifications from client and decodes them and sends for further processing.
 *
 */
public class EM10ClientHandler implements Runnable {
    private EM10ProtocolInputNode parent;
    private Socket socket;

    private long processingTime; //processing time reported to the node's JMX bean

    private Logger logger = Logger.getLogger(EM10ClientHandler.class.getName());

    /**
     * Constructor
     *
     * @param socket
     * @param parent
     */
    EM10ClientHandler(Socket socket, EM10ProtocolInputNode parent) {
        this.socket = socket;
        this.parent = parent;
    }

    /**
     * Reads one line per connection and writes one line back: the generated id on success, "0" if
     * decoding fails. The socket is always closed when this method ends.
     */
    public void run() {
        long startTime = System.currentTimeMillis();
        BufferedReader in = null;
        PrintWriter out = null;
        try {
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            out = new PrintWriter(socket.getOutputStream(), true);

            String incomingEvent = in.readLine();

            // A closed stream or an empty line gets no reply. The finally block still closes the
            // socket.
            if (incomingEvent == null || incomingEvent.equals("")) {
                logger.log(Level.WARNING, "EM10 Receiving an empty incoming stream.");
                return;
            }

            logger.log(Level.INFO, "EM10 Receiving from client: {0}", incomingEvent);

            // The id is taken before decoding, so a failed decode still uses up an id.
            long generatedId = IdentityGenerator.getInstance().getId();

            Notification n = decodeEvent(incomingEvent, generatedId);
            // Covers only reading and decoding, not the downstream hand-off.
            processingTime = System.currentTimeMillis() - startTime;

            // handle null passing to parent.notificationReady
            String id;
            if (n != null) {
                // A clear event is also answered with the newly generated id, not the event id the
                // client sent.
                id = String.valueOf(generatedId);
                parent.notificationReady(n, this);
            } else {
                // "0" tells the client that the line could not be decoded.
                id = "0";
                logger.log(Level.WARNING, "Failed to decode event");
            }

            logger.log(Level.FINEST, "Returning event id {0}", id);
            // The writer was created with auto-flush, so println reaches the client before the
            // socket is closed in finally.
            out.println(id);

        } catch (Exception e) {
            // Exceptions thrown by the parent or by the decoder also end up here. If one comes
            // before the println, the client gets no reply.
            logger.log(Level.WARNING, "Exception caught while reading notification from client", e);
        } finally {
            try {
                // closing the socket also closes its streams
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Failed to close socket or streams to it", e);
            }
        }

        logger.finest("Client handler ready");

    }


    /**
     * Decodes client POJO object from received stream string.
     * Decoded object is converted into common POJO object for further processing.
     *
     * @param incomingEvent
     * @param id
     * @return common POJO object
     */
    private Notification decodeEvent(String incomingEvent, long id) {
        logger.log(Level.FINER, "Decoding event {0}", incomingEvent);
        try {
            com.veldetia.cc.event.client.vo.Event event = EventUtil.decode(incomingEvent);
            return clientPOJOtoServerPOJO(event, id);
        } catch (ConfigurationException e) {
            logger.log(Level.WARNING, "Failed to decode event from incoming string", e);
            return null;
        } catch (EventException e) {
            logger.log(Level.WARNING, "Failed to decode event from incoming string", e);
            return null;
        }
    }

    /**
     * Converts client POJO object to common POJO
     *
     * @param event
     * @param id event id
     * @return Notification common POJO
     * @throws ConfigurationException
     * @throws EventException
     */

    private Notification clientPOJOtoServerPOJO(com.veldetia.cc.event.client.vo.Event event, long id) throws ConfigurationException, EventException {
        Notification n = new Notification();

        n.setClientId(event.getClientId());
        n.setGenerationTime(event.getEventGenerationDateTime());
        n.setComponentName(event.getComponentName());
        n.setModuleName(event.getModuleName());
        n.setAlarmId(event.getAlarmId());
        n.setAdditionalId(event.getAdditionalId());
        if (event instanceof com.veldetia.cc.event.client.vo.AlarmEvent) {
            n.setId(id); // for normal event we will store serverside generated id as event id, for clear event we will store event-id received from client because that is stored as event id in database
            com.veldetia.cc.event.client.vo.AlarmEvent ae = (com.veldetia.cc.event.client.vo.AlarmEvent) event;
            n.setMessage(ae.getAlarmMessage());
            n.setEventType(EventType.NOTIFICATION);
            n.setSeverity(EMUtil.clientToServerSeverity(ae.getAlarmSeverity()));
        } else if (event instanceof com.veldetia.cc.event.client.vo.ClearEvent) {
            n.setEventType(EventType.CLEAR_NOTIFICATION);
            ClearEvent ce = (ClearEvent)event;
            String eventId = ce.getEventId();
            if (eventId != null && !eventId.isEmpty()) {
                // A non-numeric id throws NumberFormatException, which decodeEvent does not catch.
                // It ends in run()'s catch and the client gets no reply.
                n.setId(Long.valueOf(eventId));
            }
        }

        return n;
    }

    long getProcessingTime() {
        return processingTime;
    }
}
