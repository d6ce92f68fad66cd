/*
 * Turns events into SNMP traps and sends each trap over UDP to every configured target.
 * Configuration calls addTarget, setSnmpVersion and initialise. After that, handleEvent dispatches
 * on event type: notifications, heartbeats and, when enabled, clear acknowledgements are encoded
 * as a v1 or v2c trap by createSNMPv1PDU or createSNMPv2cPDU. Both of those methods fill the
 * payload through addVariableBindings. The Snmp session is instance state, recreated lazily after
 * a send failure or a SHUTDOWN event, and the preallocated variable bindings are overwritten for
 * each event.
 */
package com.veldetia.cc.event.node.output.ad18.snmp;

import com.veldetia.cc.event.engine.ProcessingNodeBase;
import com.veldetia.cc.event.engine.ProcessingNodeException;
import com.veldetia.cc.event.engine.config.ConfigurationException;
import com.veldetia.cc.event.engine.heartbeat.HeartbeatNotification;
import com.veldetia.cc.event.engine.node.output.OutputProcessingNode;
import com.veldetia.cc.event.engine.util.ADAlarmEvent;
import com.veldetia.cc.event.engine.util.ADUtil;
import com.veldetia.cc.event.engine.util.EMUtil;
import com.veldetia.cc.event.engine.util.HeartbeatUtil;
import com.veldetia.cc.event.pojo.Event;
import com.veldetia.cc.event.pojo.EventType;
import com.veldetia.cc.event.pojo.Notification;
import com.veldetia.cc.event.pojo.ad18.AlarmNotification;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Sends event as SNMP notifications / traps.
 */
public class SNMPOutputNode extends ProcessingNodeBase implements OutputProcessingNode {
    /** Default protocol for sending SNMP messages. */
    private static final String TRANSPORT_PROTOCOL = "udp";
    /** CT OID root. */
    private static final String VELDETIA_ROOT_OID = "1.3.6.1.4.1.2430";
    /** Application Dispatcher root OID. */
    private static final String AD_ROOT_OID = VELDETIA_ROOT_OID + ".2.10";
    /** Default OID base for variables. */
    private static final String ENTERPRISE_OID = AD_ROOT_OID + ".3";
    /** Default OID for notifications OID. */
    private static final String NOTIFICATION_OID = ENTERPRISE_OID + ".0.1";
    /** Default OID for clear notifications OID. */
    private static final String CLEAR_NOTIFICATION_OID = ENTERPRISE_OID + ".0.2";
    /** Maximum number of retries when sending SNMP traps. */
    private int maxRetryCount = DEFAULT_CONNECTION_RETRY_COUNT;
    /** Start time used to calculate sysUpTime. */
    private static long startTime = System.currentTimeMillis();
    /** SNMP version. */
    private SNMPVersion snmpVersion = SNMPVersion.snmpv1;
    /** SNMP target addresses. */
    private Set<Address> addressSet = new LinkedHashSet<Address>();
    /** SNMP community set. */
    private String community = "public";
    /** OIDs for Notifications says. */
    private VariableBinding[] notificationVariables = new VariableBinding[15];
    /** OIDs for Close Notifications says. */
    private VariableBinding[] clearNotificationVariables = new VariableBinding[2];
    /** Enterprise specific OID root. */
    private OID enterpriseOID = new OID(ENTERPRISE_OID);
    /** SNMP session. */
    private Snmp session;
    /** Logger. */
    private Logger logger = Logger.getLogger(this.getClass().getName());
    /** Clear Ack Enabled. */
    private boolean clearAckEnabled = false;


    /**
     * Constructor.
     */
    public SNMPOutputNode() {
        // The binding OIDs are fixed per node and built once here. Handling an event only replaces
        // their values.
        initialiseVariableBindings();
    }
    /**
     * Constructor.
     *
     * @param name  node's name
     */
    public SNMPOutputNode(String name) {
        this();
        super.setName(name);
    }
    /**
     * Initialises variable bindings.
     */
    private void initialiseVariableBindings() {
        //Initialise Packet fields
        for (int i = 0; i < notificationVariables.length; i++) {
            // Index i gets OID AD_ROOT_OID.2.1.(i+1), so the 15 slots cover .2.1.1 to .2.1.15.
            // addVariableBindings fills slot i from the i-th entry string.
            notificationVariables[i] = new VariableBinding(new OID(AD_ROOT_OID + ".2.1." + (i + 1)));
        }
        //Initialise only packet fields which are meant for Close notifications.
        clearNotificationVariables[0] = new VariableBinding(new OID(AD_ROOT_OID + ".2.1.2")); //Dispatcher name
        // A clear carries two values: the dispatcher name at .2.1.2, the same OID as notification
        // slot 1, and the alarm ID at .2.1.16, just past the notification range.
        clearNotificationVariables[1] = new VariableBinding(new OID(AD_ROOT_OID + ".2.1.16")); //Alarm ID
    }
    /**
     * Initialises node.
     *
     * @throws ConfigurationException   thrown if there is a problem with the configuration
     */
    public void initialise() throws ConfigurationException {
        try {
            // Closing the previous session first lets initialise be called again, as the XML
            // handler does on each session element, without leaving the old transport open.
            if (session != null) {
                session.close();
            }
            session = initialiseSNMPSession();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception caught while initialising SNMP session", e);
            throw new ConfigurationException("Failed to initialise SNMP session", e);
        }
    }
    /**
     * Initialises SNMP session.
     *
     * @return Snmp session
     *
     * @throws ProcessingNodeException  thrown if failed
     */
    private Snmp initialiseSNMPSession() throws ProcessingNodeException {
        try {
            // Creation failures are rethrown as ProcessingNodeException, which lets handleEvent
            // tell a session failure apart from a send failure.
            TransportMapping transport = new DefaultUdpTransportMapping();
            return new Snmp(transport);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception caught while creating SNMP session", e);
            throw new ProcessingNodeException("Failed to create SNMP session", e);
        }
    }
    /**
     * Adds target for SNMP notifications.
     *
     * @param host  target host
     * @param port  target port
     *
     * @throws ConfigurationException   thrown if there is a problem with the configuration
     */
    public void addTarget(String host, int port) throws ConfigurationException {
        try {
            Address address = GenericAddress.parse(TRANSPORT_PROTOCOL + ":" + host + "/" + port);
            if (address == null) {
                logger.log(Level.WARNING, "Failed to create SNMP address for {0}/{1}", new Object[] {host, port});
                throw new ConfigurationException("Failed to create SNMP address");
            } else {
                // The set keeps insertion order and drops duplicates. Sends therefore go out in
                // configured order, and a repeated host/port pair is sent to once.
                addressSet.add(address);
            }
        } catch (Exception e) {
            // This also catches the ConfigurationException thrown above, so callers see "Failed to
            // create address" wrapping the original cause.
            logger.log(Level.WARNING, "Failed to parse SNMP address", e);
            throw new ConfigurationException("Failed to create address", e);
        }
    }

    /**
     * Sends event as SNMP notification.
     *
     * @see com.veldetia.cc.event.engine.ProcessingNodeBase#handleEvent(com.veldetia.cc.event.pojo.Event)
     */
    protected boolean handleEvent(Event event) throws ProcessingNodeException {
        // handleEvent returns true on every path that does not throw, including dropped and
        // ignored event types.
        if (event.getEventType() == EventType.NOTIFICATION || event.getEventType() == EventType.CLEAR_ACKNOWLEDGED
                || event.getEventType() == EventType.HEARTBEAT) {

            /*
             * Do not send clear acknowledgements unless clearAck is enabled.
             */
            if (event.getEventType() == EventType.CLEAR_ACKNOWLEDGED && !clearAckEnabled) {
                return true;
            }
            PDU trap;
            int version;
            // The PDU is built once and sent unchanged to every target; only the CommunityTarget
            // differs per address.
            switch (snmpVersion) {
            case snmpv1:
                trap = createSNMPv1PDU(event);
                version = SnmpConstants.version1;
                break;
            case snmpv2c:
                trap = createSNMPv2cPDU(event);
                version = SnmpConstants.version2c;
                break;
            // Reached only for snmpv3, which the content handler never sets but setSnmpVersion
            // accepts. The event is then skipped rather than failed.
            default:
                logger.log(Level.WARNING, "Unsupported SNMP version: {0}", snmpVersion);
                return true;
            }

            boolean sentAllOk = true;
            for (Address address : addressSet) {
                CommunityTarget target = new CommunityTarget();
                target.setCommunity(new OctetString(community));
                target.setAddress(address);
                target.setVersion(version);

                boolean sentOk = false;
                // Each target gets up to maxRetryCount attempts. With a count of zero or less, no
                // attempt is made and the target counts as failed.
                for (int i = 0; i < maxRetryCount; i++) {
                    try {
                        if (session == null) {
                            // A null session, left by SHUTDOWN or by an earlier failure, is
                            // recreated here before sending.
                            session = initialiseSNMPSession();
                        }
                        logger.log(Level.FINEST, "Sending trap to {0}", address);
                        session.send(trap, target);
                        sentOk = true;
                        break;
                    } catch (ProcessingNodeException e) {
                        logger.log(Level.WARNING, "Failed to initiase session", e);
                        // Session creation failed, so the next attempt starts again from a null
                        // session.
                        session = null;
                    } catch (IOException e) {
                        logger.log(Level.WARNING, "Failed to send notification to " + address, e);
                        try {
                            // After an I/O failure the session is discarded, so the next attempt,
                            // for this target or a later one, starts on a fresh transport.
                            session.close();
                        } catch (Exception ex) {
                            logger.log(Level.WARNING, "Failed to close SNMP session", ex);
                        }
                        session = null;
                    } catch (Exception e) {
                        logger.log(Level.WARNING, "Failed to send notification to " + address, e);
                        // Any other exception stops retries for this target only; the loop still
                        // moves on to the remaining targets.
                        break;
                    }
                }
                if (!sentOk) {
                    sentAllOk = false;
                }
            }
            // One failed target fails the whole event even if others received the trap. For
            // example, with two targets where only the second times out, the first has already
            // been sent the trap when this exception is thrown.
            if (!sentAllOk) {
                throw new ProcessingNodeException("Failed to send SNMP notification to target");
            }
        } else if (event.getEventType() == EventType.SHUTDOWN) {
            if (session != null) {
                try {
                    session.close();
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Failed to close SNMP session", e);
                }
            }
            // Clearing the session means the next event to send reopens it lazily.
            session = null;
        } else {
            logger.log(Level.FINEST, "Unsupported notification type: {0}", event.getEventType());
        }
        return true;
    }
    /**
     * Creates SNMPv1 PDU.
     *
     * @param event event
     *
     * @return PDU
     */
    @SuppressWarnings("deprecation")
    protected PDU createSNMPv1PDU(Event event) {
        PDUv1 pdu = new PDUv1();
        pdu.setType(PDU.V1TRAP);
        pdu.setEnterprise(enterpriseOID);
        try {
            // If the local host cannot be resolved, the agent address keeps the PDUv1 default and
            // the trap is still sent.
            pdu.setAgentAddress(new IpAddress(InetAddress.getLocalHost()));
        } catch (UnknownHostException e) {
            logger.warning("Failed to get local host address");
        }

        // The uptime is counted in hundredths of a second since class load, and startTime is
        // static, so the value is shared by all nodes in the process. For example, 12,345 ms
        // elapsed gives 1234 ticks.
        long sysUpTime = (System.currentTimeMillis() - startTime) / 10;
        pdu.setTimestamp(sysUpTime);

        pdu.setGenericTrap(PDUv1.ENTERPRISE_SPECIFIC);

        int trapId;
        // From handleEvent only NOTIFICATION, HEARTBEAT and CLEAR_ACKNOWLEDGED arrive here, so the
        // default branch means a clear. Specific traps 1 and 2 pair with the v2c trap OIDs
        // enterprise.0.1 and enterprise.0.2.
        switch(event.getEventType()) {
        case NOTIFICATION:
            /* intentionally flow through */
        case HEARTBEAT:
            trapId = 1;
            break;
        default:
            trapId = 2;
        }

        pdu.setSpecificTrap(trapId);

        addVariableBindings(pdu, event);
        return pdu;
    }
    /**
     * Creates SNMPv2 PDU.
     *
     * @param event event
     *
     * @return PDU
     */
    protected PDU createSNMPv2cPDU(Event event) {
        PDU pdu = new PDU();
        pdu.setType(PDU.TRAP);
        TimeTicks sysUpTime = new TimeTicks((System.currentTimeMillis() - startTime) / 10);
        // In v2c the uptime and trap OID travel as the first two bindings, ahead of the payload
        // that addVariableBindings appends.
        pdu.add(new VariableBinding(SnmpConstants.sysUpTime, sysUpTime));
        String eventOID;
        switch(event.getEventType()) {
        case NOTIFICATION:
            /* intentionally flow through */
        case HEARTBEAT:
            eventOID = NOTIFICATION_OID;
            break;
        default:
            // Unlike v1, these OIDs are built from the ENTERPRISE_OID constant, so
            // setEnterpriseOID changes only v1 traps.
            eventOID = CLEAR_NOTIFICATION_OID;
        }
        pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID(eventOID)));

        addVariableBindings(pdu, event);
        return pdu;
    }
    /**
     * Adds event specific variables to a PDU.
     *
     * @param pdu   PDU
     * @param event event
     */
    protected void addVariableBindings(PDU pdu, Event event) {
        if (event.getEventType() == EventType.CLEAR_ACKNOWLEDGED) {
            // The clear payload uses the dispatcher name from ADAlarmEvent and the event ID
            // rendered as decimal text.
            clearNotificationVariables[0].setVariable(new OctetString(ADAlarmEvent.getDispatcherName()));
            clearNotificationVariables[1].setVariable(new OctetString(String.valueOf(event.getId())));
            pdu.addAll(clearNotificationVariables);
        } else {
            String[] variableStrs = null;
            // AlarmNotification is tested before Notification, so an event that is an instance of
            // both gets the alarm encoding.
            if (event instanceof AlarmNotification) {
                logger.log(Level.INFO, "SNMP Output node: AD 1.9 Entry");
                variableStrs = ADUtil.getAD18SNMPEntry(event);
            } else if (event instanceof Notification) {
                logger.log(Level.INFO, "SNMP Output node: EM 1.0 Entry");
                variableStrs = EMUtil.getEM10SNMPEntry((Notification) event);
            } else if (event instanceof HeartbeatNotification) {
                logger.log(Level.INFO, "SNMP Output node: Heartbeat Entry");
                variableStrs = HeartbeatUtil.getSNMPEntry(event);
            }
            // The entry holds at most 15 strings, one per slot in order. Slots past its length
            // keep whatever value an earlier event set, or their value from construction.
            for (int i = 0; i < variableStrs.length; i++) {
                notificationVariables[i].setVariable(new OctetString(variableStrs[i]));
            }
            // All 15 bindings are appended whatever the entry length.
            pdu.addAll(notificationVariables);
        }
    }

    /**
     * Returns enterprise OID.
     *
     * @return String
     */
    public String getEnterpriseOID() {
        return enterpriseOID.toString();
    }
    /**
     * Sets enterprise OID.
     *
     * @param enterpriseOID enterprize OID
     */
    public void setEnterpriseOID(String enterpriseOID) {
        // The text is parsed into an OID at once and only sets the enterprise field of v1 traps.
        this.enterpriseOID = new OID(enterpriseOID);
    }
    /**
     * Returns SNMP version.
     *
     * @return version
     */
    public SNMPVersion getSnmpVersion() {
        return snmpVersion;
    }
    /**
     * Sets SNMP version.
     *
     * @param snmpVersion   version
     */
    public void setSnmpVersion(SNMPVersion snmpVersion) {
        this.snmpVersion = snmpVersion;
    }
    /**
     * Returns max retries number for each target when sending SNMP notifications.
     *
     * @return number
     */
    public int getMaxRetryCount() {
        return maxRetryCount;
    }
    /**
     * Sets max retries number for each target when sending SNMP notifications.
     *
     * @param maxRetryCount number
     */
    public void setMaxRetryCount(int maxRetryCount) {
        // The value is read on every send, so a change applies from the next event.
        this.maxRetryCount = maxRetryCount;
    }

    public void setClearAckEnabled(boolean clearAckEnabled) {
        // When false, handleEvent drops CLEAR_ACKNOWLEDGED events without sending them, yet still
        // reports them as handled.
        this.clearAckEnabled = clearAckEnabled;
    }

}
