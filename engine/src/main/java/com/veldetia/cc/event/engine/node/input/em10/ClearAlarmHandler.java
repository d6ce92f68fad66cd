/*
 * Polls the object store for notifications that are acknowledged but whose clear trap flag is
 * still false, then handles each one in turn: the flag is set to true in its own transaction, and
 * only after that commit succeeds is a CLEAR_ACKNOWLEDGED event with the same event id passed to
 * the parent ClearAlarmInputNode. The node schedules run, and run calls pollDB once and then
 * updateClearAlarmFlagInDB and sendClearAlarm for each result. The processingTime field is written
 * just before each hand-off, so the parent can read it through getProcessingTime while forwarding.
 * A failed query produces an empty list, and a failed update skips that notification.
 */
package com.veldetia.cc.event.engine.node.input.em10;

import com.veldetia.cc.event.cose.Notification;
import com.veldetia.cc.event.pojo.EventType;
import com.veldetia.cose.VeldetiaObjectStorageEngine;
import com.veldetia.cose.exceptions.TransactionException;
import com.veldetia.cose.session.DomainManager;
import com.veldetia.cose.utils.vo.BooleanFieldFilter;
import com.veldetia.cose.utils.vo.ComparisonType;
import com.veldetia.cose.utils.vo.FieldFilter;
import com.veldetia.cose.utils.vo.QueryRequest;
import com.veldetia.cose.utils.vo.QueryResult;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClearAlarmHandler implements Runnable {
    private static final Logger logger = Logger.getLogger(ClearAlarmHandler.class.getName());

    private ClearAlarmInputNode parent;
    /**
     * Holds the timing of the notification most recently forwarded. It is overwritten for each
     * notification, and one instance serves every scheduled run.
     */
    private long processingTime;

    /**
     * Constructor
     *
     * @param parent
     */
    public ClearAlarmHandler(ClearAlarmInputNode parent) {
        this.parent = parent;
    }

    /**
     * Runs clear alarm node thread
     */

    public void run() {
        try {
            // The poll is timed once per run, and that time is added to every notification handled
            // in the same run.
            long pollStart = System.currentTimeMillis();
            List<Notification> notifications = pollDB();
            long pollTime = System.currentTimeMillis() - pollStart;

            if (!notifications.isEmpty()) {
                for (Notification n : notifications) {
                    long start = System.currentTimeMillis();
                    // A notification is forwarded only when its flag commit succeeded; on failure
                    // it is skipped in this run.
                    if (updateClearAlarmFlagInDB(n)) {
                        // Example: a poll of 40 ms and an update of 5 ms give 45 ms. It is set
                        // before sendClearAlarm because the parent reads it inside
                        // clearAlarmReady.
                        processingTime = (System.currentTimeMillis() - start) + pollTime;
                        sendClearAlarm(n);
                    }
                }
            }
        } catch (RuntimeException e) {
            logger.log(Level.WARNING, "Failed to send clear alarms", e);
        }
    }


    /**
     * Searches all db entries and returns list of entities where acknowledged is true and clear trap sent generated is false.
     *
     * @return
     */
    private List<Notification> pollDB() {
        List<Notification> notifications = null;

        List<FieldFilter> filters = new ArrayList<FieldFilter>();
        // Together with the next filter, this selects notifications that have been acknowledged
        // but have not yet had a clear sent.
        filters.add(new BooleanFieldFilter("acknowledged", Boolean.TRUE, ComparisonType.EQUALS));
        filters.add(new BooleanFieldFilter("clearTrapSent", Boolean.FALSE, ComparisonType.EQUALS));

        QueryRequest query = new QueryRequest();
        query.setFilterList(filters);

        DomainManager dm = VeldetiaObjectStorageEngine.getRealm("eventmanagement-cose").getDomainManager();

        try {
            dm.getTransaction().begin();
            QueryResult<Notification> result = dm.query(Notification.class, 0, -1, query);
            notifications = result.getList();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error querying the database", e);
            // Any query failure yields an empty list, so run forwards nothing this cycle and waits
            // for the next poll.
            notifications = new ArrayList<Notification>(0);
        } finally {
            // The domain manager is closed on both the success path and the failure path.
            dm.close();
        }

        logger.log(Level.INFO, "Number of acknowledged events to be cleared is {0}", notifications.size());

        return notifications;
    }

    /**
     * Forwards for further processing notification acknowledged with positive flag
     *
     * @param notification
     */

    private void sendClearAlarm(Notification notification) {
            /*Convert persistent notification to common POJO and pass for processing*/
            parent.clearAlarmReady(persistentToPojoObject(notification), this);
    }

    /**
     * Updates persistent object flag 'clear alarm sent' attribute in database to TRUE.
     *
     * @param notification
     * @return true if the flag was stored
     */

    private boolean updateClearAlarmFlagInDB(Notification notification) {

        logger.log(Level.FINE, "Updating clear alarm flag to true for event with event id {0}", notification.getEventId());

        DomainManager dm = VeldetiaObjectStorageEngine.getRealm("eventmanagement-cose").getDomainManager();

        try {
            dm.getTransaction().begin();

            // The flag is changed on the object before attach, so the committed state carries
            // clearTrapSent set to true.
            notification.setClearTrapSent(true);
            dm.attach(notification, true);

            dm.getTransaction().commit();
            return true;

        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to update clear alarm flag to true for event with event id {0}. Reason: {1}", new Object[]{notification.getEventId(), e.getMessage()});
            // If the rollback also fails, only a log entry is written, and the method still
            // returns false.
            try {
                dm.getTransaction().rollback();
            } catch (TransactionException ex) {
                logger.log(Level.WARNING, "Failed to rollback", ex);
            }
            return false;
        } finally {
            dm.close();
        }
    }

    /**
     * Converting persistent object to common POJO
     *
     * @param notification
     * @return com.veldetia.cc.event.pojo.Notification
     */

    private com.veldetia.cc.event.pojo.Notification persistentToPojoObject(Notification notification) {

        com.veldetia.cc.event.pojo.Notification pojo = new com.veldetia.cc.event.pojo.Notification();

        // The pojo carries only the stored event id and the clear type, and that is what
        // downstream nodes receive.
        pojo.setId(notification.getEventId());
        pojo.setEventType(EventType.CLEAR_ACKNOWLEDGED);

        return pojo;
    }

    public long getProcessingTime() {
        return processingTime;
    }
}
