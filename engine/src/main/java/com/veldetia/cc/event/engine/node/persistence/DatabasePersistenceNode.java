/*
 * Stores notification events in the event-management object store and, when a store step fails,
 * appends the event as one escaped, pipe-separated line to a downtime file so it can be replayed
 * later. Each notification, clear notification or heartbeat first triggers readFile, which replays
 * that backlog and rewrites the file with only the lines that failed again, and only then handles
 * the current event. Plain notifications are converted by pojoToPersistentObject and persisted in
 * their own transaction. Clear notifications become a filter query in acknowledgeEvents, which
 * marks every matching stored notification as acknowledged. constructEventString on the write side
 * and split, stringToPersistentObject and acknowledgeEvent(String[]) on the read side must agree
 * on the same twelve-field line layout.
 */
package com.veldetia.cc.event.engine.node.persistence;

import com.veldetia.cc.event.cose.NotificationType;
import com.veldetia.cc.event.engine.ProcessingNodeBase;
import com.veldetia.cc.event.pojo.Event;
import com.veldetia.cc.event.pojo.EventType;
import com.veldetia.cc.event.pojo.Notification;
import com.veldetia.cc.event.pojo.NotificationSeverity;
import com.veldetia.cose.VeldetiaObjectStorageEngine;
import com.veldetia.cose.exceptions.TransactionException;
import com.veldetia.cose.session.DomainManager;
import com.veldetia.cose.utils.vo.ComparisonType;
import com.veldetia.cose.utils.vo.FieldFilter;
import com.veldetia.cose.utils.vo.NumericFieldFilter;
import com.veldetia.cose.utils.vo.QueryRequest;
import com.veldetia.cose.utils.vo.QueryResult;
import com.veldetia.cose.utils.vo.StringComparisonType;
import com.veldetia.cose.utils.vo.StringFieldFilter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DatabasePersistenceNode extends ProcessingNodeBase {

    private static final Logger logger = Logger.getLogger(DatabasePersistenceNode.class.getName());
    /**
     * Field 0 of every downtime line is one of these two prefixes. readFile replays only lines
     * that start with one of them, and it drops a line with any other prefix from the file on the
     * next rewrite without a warning.
     */
    private static final String NOTIFICATION = "NO";
    private static final String CLEAR_NOTIFICATION = "CN";
    /**
     * Path checked to be absolute by DatabasePersistenceNodeContentHandler. The file is read,
     * rewritten and appended on every handled notification, so it is the state shared by readFile,
     * writeFile and clearFile.
     */
    private final String dbDowntimeFile;

    public DatabasePersistenceNode(String name, String dbDowntimeFile) {
        this.setName(name);
        this.dbDowntimeFile = dbDowntimeFile;
    }

    @Override
    protected boolean handleEvent(Event event) {
        // The three notification-like types share one path, and the casts below require these
        // events to be Notification instances. The method returns true for every type.
        switch (event.getEventType()) {
            case CLEAR_NOTIFICATION:
            case NOTIFICATION:
            case HEARTBEAT: {

                // Replaying the backlog first stores older downtime entries ahead of this event.
                // If this event then fails, writeFile appends it after whatever readFile left, so
                // the file stays in arrival order.
                readFile();

                DomainManager dm = null;

                try {
                    // Clear notifications are not stored themselves but acknowledge stored ones.
                    // dm stays null on this branch because acknowledgeEvents opens and closes its
                    // own domain manager.
                    if (event.getEventType().equals(EventType.CLEAR_NOTIFICATION)) {
                        acknowledgeEvent((Notification) event);
                    } else {
                        com.veldetia.cc.event.cose.Notification entity = pojoToPersistentObject((Notification) event);

                        // Each event gets a fresh domain manager, which the finally block closes
                        // whether or not the commit succeeds.
                        dm = VeldetiaObjectStorageEngine.getRealm("eventmanagement-cose").getDomainManager();
                        dm.getTransaction().begin();

                        // Persist the object in the database
                        dm.persist(entity);
                        dm.getTransaction().commit();

                    }

                } catch (Exception e) {
                    // Any failure here, whether in conversion, persist, commit or acknowledgement,
                    // sends the event to the downtime file. writeFile runs before the rollback,
                    // and rollback errors are ignored, so the line is written even when the
                    // rollback itself throws.
                    logger.log(Level.WARNING, "Failed to persist event.", e);
                    writeFile((Notification) event);
                    try {
                        dm.getTransaction().rollback();
                    } catch (Exception ex) {
                    }
                } finally {
                    if (dm != null) {
                        dm.close();
                    }
                }
                return true;
            }
            // Shutdown needs no cleanup here, because each domain manager and file handle is
            // closed within the call that opened it.
            case SHUTDOWN: {
                return true;
            }
            default:
                // Other types, such as CLEAR_ACKNOWLEDGED, are only logged and are still reported
                // as handled.
                logger.log(Level.WARNING, "Unknown notification type: {0}", event.getEventType());
                return true;
        }
    }

    /**
     * Tolerates null, for a stream whose opening failed before assignment, and logs close errors
     * rather than throwing. This lets a finally block close both the wrapper and the underlying
     * stream in turn.
     */
    private void closeIO(Closeable obj) {
        try {
            if (obj != null) {
                obj.close();
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Failed to close IO object.", ex);
        }
    }

    /**
     * Replays the downtime file; the lines that fail stay in it for the next time.
     */
    private void readFile() {
        FileReader fr = null;
        BufferedReader br = null;
        StringBuilder unreplayed = new StringBuilder();

        // A missing file means there is no backlog. writeFile creates the file on the first
        // failure.
        File file = new File(dbDowntimeFile);

        if (!file.exists()) {
            return;
        }

        try {
            fr = new FileReader(file);
            br = new BufferedReader(fr);

            String line = null;
            while ((line = br.readLine()) != null) {
                // Empty lines are skipped, and so they disappear when the file is rewritten.
                if (line.length() > 0) {
                    DomainManager dm = null;
                    try {
                        // split undoes escape, so a message that contained '|' or a line break
                        // comes back as a single field.
                        String[] fields = split(line);
                        // Each line gets its own domain manager and transaction, so one bad line
                        // does not stop the remaining lines from being replayed.
                        if (fields[0].trim().equals(NOTIFICATION)) {
                            com.veldetia.cc.event.cose.Notification entity = stringToPersistentObject(fields);
                            dm = VeldetiaObjectStorageEngine.getRealm("eventmanagement-cose").getDomainManager();
                            dm.getTransaction().begin();
                            dm.persist(entity);
                            dm.getTransaction().commit();
                        } else if (fields[0].trim().equals(CLEAR_NOTIFICATION)) {
                            // acknowledgeEvent(String[]) throws on a short line or a store
                            // failure, so such lines also end up in unreplayed.
                            acknowledgeEvent(fields);
                        }
                    } catch (Exception ex) {
                        logger.log(Level.WARNING, "Failed to replay from " + dbDowntimeFile + ": " + line, ex);
                        // A failed line keeps its original escaped text, so rewriting it
                        // reproduces the same line for the next replay.
                        unreplayed.append(line).append("\n");
                    } finally {
                        if (dm != null) {
                            dm.close();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // A read error returns before the rewrite, so the file keeps every line it had.
            logger.log(Level.WARNING, "Failed to read from " + dbDowntimeFile, ex);
            return;
        } finally {
            closeIO(br);
            closeIO(fr);
        }

        // When every line was replayed, the file is emptied rather than deleted. file.exists()
        // then stays true, and the next call opens and reads an empty file.
        if (unreplayed.length() == 0) {
            clearFile();
            return;
        }
        FileWriter fw = null;
        try {
            // Opening without the append flag truncates the file, so it ends up holding only this
            // round's failures. For example, 5 lines with 2 failures leave those 2 lines.
            fw = new FileWriter(dbDowntimeFile);
            fw.write(unreplayed.toString());
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Failed to rewrite " + dbDowntimeFile, ex);
        } finally {
            closeIO(fw);
        }
    }

    /**
     * Appends one line per failed event, and the append flag keeps earlier entries. If the write
     * itself fails, each field is logged as its own entry so the event data still reaches the log.
     */
    private void writeFile(Notification notification) {
        FileWriter fw = null;
        BufferedWriter out = null;

        try {
            fw = new FileWriter(dbDowntimeFile, true);
            out = new BufferedWriter(fw);
            out.write(constructEventString(notification));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Failed to write to " + dbDowntimeFile, ex);
            logger.log(Level.WARNING, "Notification message: {0}", notification.getMessage());
            logger.log(Level.WARNING, "Notification generation time: {0}", notification.getGenerationTime().getTime());
            logger.log(Level.WARNING, "Notification code: {0}", notification.getAlarmId());
            logger.log(Level.WARNING, "Notification type: {0}", notification.getSeverityForDB());
            logger.log(Level.WARNING, "Source module: {0}", notification.getModuleName());
            logger.log(Level.WARNING, "Source component: {0}", notification.getComponentName());
            logger.log(Level.WARNING, "Client host: {0}", notification.getClientId());
            logger.log(Level.WARNING, "Receive time: {0}", notification.getReceiveTime().getTime());
            logger.log(Level.WARNING, "Additional id: {0}", notification.getAdditionalId());
        } finally {
            closeIO(out);
            closeIO(fw);
        }
    }

    /**
     * Truncates the file to zero length. Opening the writer without append does the truncating;
     * writing the empty string adds nothing.
     */
    private void clearFile() {
        FileWriter fw = null;
        BufferedWriter out = null;

        try {
            fw = new FileWriter(dbDowntimeFile);
            out = new BufferedWriter(fw);
            out.write("");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Failed to clear " + dbDowntimeFile, ex);
        } finally {
            closeIO(out);
            closeIO(fw);
        }
    }

    /**
     * Builds one newline-terminated downtime line of twelve '|'-separated fields: 0 prefix, 1
     * message, 2 generation time in epoch milliseconds, 3 alarm id, 4 severity, 5 module, 6
     * component, 7 client id, 8 receive time in milliseconds, 9 id, 10 additional id and 11 the id
     * again when positive.
     */
    private String constructEventString(Notification notification) {
        StringBuilder sb = new StringBuilder();

        if (notification.getEventType().equals(EventType.CLEAR_NOTIFICATION)) {
            sb.append(CLEAR_NOTIFICATION); // 0
        } else {
            sb.append(NOTIFICATION); // 0
        }
        sb.append("|");
        // Null or empty text fields are written as the literal null so the field count stays
        // fixed. The readers compare against "null" case-insensitively.
        sb.append((notification.getMessage() != null && !notification.getMessage().isEmpty()) ? escape(notification.getMessage()) : "null");
        sb.append("|");
        sb.append((notification.getGenerationTime() == null) ? "null" : notification.getGenerationTime().getTime());
        sb.append("|");
        // A null alarm id also comes out as null, because escape returns null and
        // StringBuilder.append writes a null String as "null".
        sb.append(escape(notification.getAlarmId()));
        sb.append("|");
        // stringToPersistentObject parses this field with NotificationSeverity.valueOf, so the
        // written text must be one of that enum's constant names.
        sb.append(notification.getSeverityForDB());
        sb.append("|");
        sb.append((notification.getModuleName() != null && !notification.getModuleName().isEmpty()) ? escape(notification.getModuleName()) : "null");
        sb.append("|");
        sb.append((notification.getComponentName() != null && !notification.getComponentName().isEmpty()) ? escape(notification.getComponentName()) : "null");
        sb.append("|");
        sb.append((notification.getClientId() != null && !notification.getClientId().isEmpty()) ? escape(notification.getClientId()) : "null");
        sb.append("|");
        sb.append(notification.getReceiveTime().getTime());
        sb.append("|");
        sb.append(notification.getId());
        sb.append("|");
        sb.append((notification.getAdditionalId() != null && !notification.getAdditionalId().isEmpty()) ? escape(notification.getAdditionalId()) : "null");
        sb.append("|");
        // Field 11 repeats the id but writes null for zero or negative ids, and
        // acknowledgeEvent(String[]) reads null back as 0. For example, id 42 ends the line with
        // "|42|x|42", while id 0 ends it with "|0|x|null".
        sb.append((notification.getId() > 0) ? String.valueOf(notification.getId()) : "null");
        sb.append("\n");
        return sb.toString();
    }

    /** Escapes the separator, the line ends and the escape character of a field of the downtime file. */
    private static String escape(String field) {
        // Backslashes are doubled first, because doing it later would also double the backslashes
        // that the other replacements insert. For example, a|b\c becomes a\|b\\c.
        return field == null ? null : field.replace("\\", "\\\\").replace("|", "\\|").replace("\n", "\\n").replace("\r", "\\r");
    }

    /** Splits a line of the downtime file at its separators and unescapes its fields. */
    private static String[] split(String line) {
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // A backslash makes the next character literal, except that n and r turn back into a
            // newline and a carriage return. A backslash in the last position has no following
            // character and is kept as is.
            if (c == '\\' && i + 1 < line.length()) {
                c = line.charAt(++i);
                field.append(c == 'n' ? '\n' : c == 'r' ? '\r' : c);
            } else if (c == '|') {
                // Only an unescaped '|' ends a field, so a\|b|c yields two fields: a|b and c.
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        // The last field is added after the loop, so n separators always give n+1 fields, and an
        // empty string gives one empty field.
        fields.add(field.toString());
        return fields.toArray(new String[0]);
    }

    /**
     * Rebuilds a storable notification from a split line, using field 9 as the event id. A short
     * line or a non-numeric time or id throws, and readFile catches that and keeps the line. The
     * domain manager here only creates the instance and is closed at once; the caller persists the
     * entity with its own domain manager.
     */
    private com.veldetia.cc.event.cose.Notification stringToPersistentObject(String[] fields) {
        DomainManager dm = VeldetiaObjectStorageEngine.getRealm("eventmanagement-cose").getDomainManager();
        com.veldetia.cc.event.cose.Notification vo = (com.veldetia.cc.event.cose.Notification) dm.newInstance(com.veldetia.cc.event.cose.Notification.class);
        dm.close();

        vo.setMessage(fields[1].trim());
        vo.setGenerationTime(new Timestamp(Long.valueOf(fields[2].trim())));
        vo.setNotificationCode(fields[3].trim());
        // valueOf throws for an unknown name, and a constant without a case here leaves the
        // notification type unset.
        switch (NotificationSeverity.valueOf(fields[4].trim())) {
            case INFO: {
                vo.setNotificationType(NotificationType.INFO);
                break;
            }
            case WARNING: {
                vo.setNotificationType(NotificationType.WARNING);
                break;
            }
            case ERROR: {
                vo.setNotificationType(NotificationType.ERROR);
                break;
            }
        }
        vo.setOriginModule(fields[5].trim());
        vo.setOriginComponent(fields[6].trim());
        vo.setOriginHost(fields[7].trim());
        vo.setReceiveTime(new Timestamp(Long.valueOf(fields[8].trim())));
        vo.setName(com.veldetia.cc.event.cose.Notification.class.getName());
        vo.setEventId(Long.valueOf(fields[9].trim()));

        // Both the null marker and an empty value leave the additional id unset.
        if (!fields[10].trim().equalsIgnoreCase("null")) {
            if (fields[10].trim().length() > 0) {
                vo.setAdditionalId(fields[10].trim());
            }
        }
        // A replayed notification starts unacknowledged and with no clear trap sent, the same as
        // one built by pojoToPersistentObject.
        vo.setClearTrapSent(false);
        vo.setAcknowledged(false);
        return vo;
    }

    /**
     * Reads the clear-notification values back from a downtime line and maps the null marker to
     * null. It uses field 11 rather than field 9, so an unset id comes back as 0. A one-field line
     * returns quietly and counts as replayed. A line with 2 to 11 fields throws
     * ArrayIndexOutOfBoundsException, which keeps the line in the file.
     */
    private void acknowledgeEvent(String[] fields) {
        if (fields.length <= 1) {
            return;
        }

        String notificationCode = fields[3].trim();
        if (notificationCode.equalsIgnoreCase("null")) {
            notificationCode = null;
        }

        String originModule = fields[5].trim();
        if (originModule.equalsIgnoreCase("null")) {
            originModule = null;
        }

        String originComponent = fields[6].trim();
        if (originComponent.equalsIgnoreCase("null")) {
            originComponent = null;
        }

        String originHost = fields[7].trim();
        if (originHost.equalsIgnoreCase("null")) {
            originHost = null;
        }

        String additionalId = fields[10].trim();
        if (additionalId.equalsIgnoreCase("null")) {
            additionalId = null;
        }

        String eventId = fields[11].trim();
        long eventIdLong = 0;
        if (eventId.equalsIgnoreCase("null")) {
            eventIdLong = 0;
        } else {
            // A non-numeric id throws NumberFormatException, and the line is kept for a later
            // replay.
            eventIdLong = Long.parseLong(eventId);
        }
        acknowledgeEvents(notificationCode, originModule, originComponent, originHost, additionalId, eventIdLong);
    }

    /**
     * Takes the filter values straight from the live event. Unlike the line-based overload, it
     * passes getId() unchanged, so any non-zero id selects the id filter.
     */
    private void acknowledgeEvent(Notification notification) {

        logger.finest("Acknowledging event.");

        if (notification == null) {
            logger.finest("Notification object is null. Nothing to acknowledge.");
            return;
        }

        String notificationCode = notification.getAlarmId();
        String originModule = notification.getModuleName();
        String originComponent = notification.getComponentName();
        String originHost = notification.getClientId();
        String additionalId = notification.getAdditionalId();
        long eventId = notification.getId();

        acknowledgeEvents(notificationCode, originModule, originComponent, originHost, additionalId, eventId);
    }

    /**
     * Marks every stored notification that matches the filters as acknowledged by originHost, all
     * in one transaction. originHost is required and is always one of the filters; without it
     * nothing is queried. A non-zero eventId is matched together with the host only. Otherwise
     * each non-empty text field narrows the match, so a clear with only a host acknowledges every
     * notification from that host.
     */
    private void acknowledgeEvents(String notificationCode, String originModule, String originComponent, String originHost, String additionalId, long eventId) {
        // Guard clause: no origin host, nothing to acknowledge
        if (originHost == null || originHost.length() == 0) {
            logger.finest("Host origin not available. Nothing to acknowledge.");
            return;
        }

        // Build filter
        List<FieldFilter> filters = new ArrayList<>();
        NumericFieldFilter numericFilter;
        StringFieldFilter stringFilter;

        if (eventId != 0) {
            // Use eventId if available
            numericFilter = new NumericFieldFilter("eventId", eventId, ComparisonType.EQUALS);
            filters.add(numericFilter);
            logger.log(Level.FINE, "Created filter for eventId={0}", eventId);
        } else {
            if (notificationCode != null && notificationCode.length() > 0) {
                stringFilter = new StringFieldFilter("notificationCode", notificationCode, StringComparisonType.EQUALS, true);
                filters.add(stringFilter);
                logger.log(Level.FINE, "Created filter for notificationCode={0}", notificationCode);
            }

            if (originModule != null && originModule.length() > 0) {
                stringFilter = new StringFieldFilter("originModule", originModule, StringComparisonType.EQUALS, true);
                filters.add(stringFilter);
                logger.log(Level.FINE, "Created filter for originModule={0}", originModule);
            }

            if (originComponent != null && originComponent.length() > 0) {
                stringFilter = new StringFieldFilter("originComponent", originComponent, StringComparisonType.EQUALS, true);
                filters.add(stringFilter);
                logger.log(Level.FINE, "Created filter for originComponent={0}", originComponent);
            }

            if (additionalId != null && additionalId.length() > 0) {
                stringFilter = new StringFieldFilter("additionalId", additionalId, StringComparisonType.EQUALS, true);
                filters.add(stringFilter);
                logger.log(Level.FINE, "Created filter for additionalId={0}", additionalId);
            }
        }
        // The host filter is added on both branches, so a given event id only matches a
        // notification from the same host.
        stringFilter = new StringFieldFilter("originHost", originHost, StringComparisonType.EQUALS, true);
        filters.add(stringFilter);
        logger.log(Level.FINE, "Created filter for originHost={0}", originHost);

        QueryRequest query = new QueryRequest();
        query.setFilterList(filters);

        DomainManager dm = VeldetiaObjectStorageEngine.getRealm("eventmanagement-cose").getDomainManager();
        try {
            dm.getTransaction().begin();

            // Execute query
            QueryResult<com.veldetia.cc.event.cose.Notification> result = dm.query(com.veldetia.cc.event.cose.Notification.class, 0, -1, query);
            List<com.veldetia.cc.event.cose.Notification> notifications = result.getList();

            logger.log(Level.INFO, "Number of events to be acknowledged is {0}", notifications.size());

            for (com.veldetia.cc.event.cose.Notification n : notifications) {
                // Acknowledge event
                n.setName(com.veldetia.cc.event.cose.Notification.class.getName());
                n.setAcknowledged(Boolean.TRUE);
                n.setAcknowledgedBy(originHost);
                n.setAcknowledgedTime(new Date());
            }

            dm.getTransaction().commit();
        } catch (RuntimeException | TransactionException e) {
            logger.log(Level.WARNING, "Failed to acknowledge events", e);
            try {
                dm.getTransaction().rollback();
            } catch (Exception ex) {
            }
            // Rethrowing as IllegalStateException lets both callers handle the failure the same
            // way: handleEvent writes the clear to the downtime file, and readFile keeps its line.
            throw new IllegalStateException("Failed to acknowledge events", e);
        } finally {
            dm.close();
        }
    }

    /**
     * Copies the live event into a new storable notification, converting dates to Timestamps and
     * the severity to the stored notification type. A null generation or receive time throws
     * NullPointerException, which handleEvent catches before writing the event to the downtime
     * file. As in stringToPersistentObject, the domain manager only creates the instance.
     */
    private com.veldetia.cc.event.cose.Notification pojoToPersistentObject(Notification notification) {

        DomainManager dm = VeldetiaObjectStorageEngine.getRealm("eventmanagement-cose").getDomainManager();
        com.veldetia.cc.event.cose.Notification vo = (com.veldetia.cc.event.cose.Notification) dm.newInstance(com.veldetia.cc.event.cose.Notification.class);
        dm.close();

        vo.setMessage(notification.getMessage());
        vo.setGenerationTime(new Timestamp(notification.getGenerationTime().getTime()));
        vo.setNotificationCode(notification.getAlarmId());
        switch (notification.getSeverityForDB()) {
            case INFO: {
                vo.setNotificationType(NotificationType.INFO);
                break;
            }
            case WARNING: {
                vo.setNotificationType(NotificationType.WARNING);
                break;
            }
            case ERROR: {
                vo.setNotificationType(NotificationType.ERROR);
                break;
            }
        }
        vo.setOriginModule(notification.getModuleName());
        vo.setOriginComponent(notification.getComponentName());
        vo.setOriginHost(notification.getClientId());
        vo.setReceiveTime(new Timestamp(notification.getReceiveTime().getTime()));
        vo.setName(com.veldetia.cc.event.cose.Notification.class.getName());
        vo.setAdditionalId(notification.getAdditionalId());
        vo.setEventId(notification.getId());
        vo.setAcknowledged(Boolean.FALSE);
        vo.setClearTrapSent(Boolean.FALSE);
        return vo;
    }
}
