package com.veldetia.cc.event.cose;

import com.veldetia.cose.annotations.Generated;
import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.exceptions.UniqueKeyException;
import com.veldetia.cose.hibernate.UnversionedHibernateEntity;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.EntityMetaData;
import com.veldetia.cose.utils.EntityUtils;
import com.veldetia.cose.utils.NameValuePair;
import com.veldetia.cose.utils.UORPairs;
import com.veldetia.ria.server.api.annotations.FlexTransient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.Hibernate;
import org.hibernate.bytecode.javassist.FieldHandled;
import org.hibernate.bytecode.javassist.FieldHandler;

@SuppressWarnings({"UnusedDeclaration", "RedundantIfStatement"})
@Entity(name = "com.veldetia.cc.event.cose.NotificationEntity")
@Table(name = "NOTIFICATION", uniqueConstraints = {@UniqueConstraint(columnNames = {"EVENT_ID"})})
@NamedQueries({
        @NamedQuery(name = "com.veldetia.cc.event.cose.Notification.findByExactName",
                query = "SELECT t FROM com.veldetia.cc.event.cose.NotificationEntity t WHERE t.name = :name"),
        @NamedQuery(name = "com.veldetia.cc.event.cose.Notification.findByPartialName",
                query = "SELECT t FROM com.veldetia.cc.event.cose.NotificationEntity t WHERE t.name LIKE :name")
})

@XmlAccessorType(value = XmlAccessType.NONE)
public class Notification extends UnversionedHibernateEntity implements InventoryEntity, FieldHandled {


    private static final long serialVersionUID = 1;


    public Notification() {
    }

    public Notification(String name) {
        super(name);
    }

    private static Class<? extends DomainObject> DOMAIN_CLASS;

    @Column(name = "ACKNOWLEDGED", length = 5)
    @XmlElement
    private Boolean acknowledged;

    @Column(name = "ACKNOWLEDGED_BY", length = 60)
    @Size(max = 60)
    @XmlElement
    private String acknowledgedBy;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "ACKNOWLEDGED_TIME", length = 10)
    @XmlElement
    private Date acknowledgedTime;

    @Column(name = "ADDITIONAL_ID", length = 255)
    @Size(max = 255)
    @XmlElement
    private String additionalId;

    @Column(name = "CLEAR_TRAP_SENT", length = 5)
    @XmlElement
    private Boolean clearTrapSent;

    @Column(name = "EVENT_ID", length = 19, nullable = false)
    @XmlElement
    private Long eventId;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "GENERATION_TIME", length = 10)
    @XmlElement
    private Date generationTime;

    @Column(name = "MESSAGE", length = 512)
    @Size(max = 512)
    @XmlElement
    private String message;

    @Column(name = "NOTIFICATION_CODE", length = 255)
    @Size(max = 255)
    @XmlElement
    private String notificationCode;

    @Column(name = "NOTIFICATION_TYPE")
    @Enumerated(EnumType.STRING)
    @XmlElement
    private NotificationType notificationType;

    @Column(name = "ORIGIN_COMPONENT", length = 255)
    @Size(max = 255)
    @XmlElement
    private String originComponent;

    @Column(name = "ORIGIN_HOST", length = 255)
    @Size(max = 255)
    @XmlElement
    private String originHost;

    @Column(name = "ORIGIN_MODULE", length = 255)
    @Size(max = 255)
    @XmlElement
    private String originModule;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "RECEIVE_TIME", length = 10)
    @XmlElement
    private Date receiveTime;


    public Boolean isAcknowledged() {
        return $javassist_read_acknowledged();
    }

    public void setAcknowledged(final Boolean acknowledged) {
        $javassist_write_acknowledged(acknowledged);
    }

    public String getAcknowledgedBy() {
        return $javassist_read_acknowledgedBy();
    }

    public void setAcknowledgedBy(final String acknowledgedBy) {
        $javassist_write_acknowledgedBy(acknowledgedBy);
    }

    public Date getAcknowledgedTime() {
        return $javassist_read_acknowledgedTime();
    }

    public void setAcknowledgedTime(final Date acknowledgedTime) {
        $javassist_write_acknowledgedTime(acknowledgedTime);
    }

    public String getAdditionalId() {
        return $javassist_read_additionalId();
    }

    public void setAdditionalId(final String additionalId) {
        $javassist_write_additionalId(additionalId);
    }

    public Boolean isClearTrapSent() {
        return $javassist_read_clearTrapSent();
    }

    public void setClearTrapSent(final Boolean clearTrapSent) {
        $javassist_write_clearTrapSent(clearTrapSent);
    }

    public Long getEventId() {
        return $javassist_read_eventId();
    }

    public void setEventId(final Long eventId) {
        $javassist_write_eventId(eventId);
    }

    public Date getGenerationTime() {
        return $javassist_read_generationTime();
    }

    public void setGenerationTime(final Date generationTime) {
        $javassist_write_generationTime(generationTime);
    }

    public String getMessage() {
        return $javassist_read_message();
    }

    public void setMessage(final String message) {
        $javassist_write_message(message);
    }

    public String getNotificationCode() {
        return $javassist_read_notificationCode();
    }

    public void setNotificationCode(final String notificationCode) {
        $javassist_write_notificationCode(notificationCode);
    }

    public NotificationType getNotificationType() {
        return $javassist_read_notificationType();
    }

    public void setNotificationType(final NotificationType notificationType) {
        $javassist_write_notificationType(notificationType);
    }

    public String getOriginComponent() {
        return $javassist_read_originComponent();
    }

    public void setOriginComponent(final String originComponent) {
        $javassist_write_originComponent(originComponent);
    }

    public String getOriginHost() {
        return $javassist_read_originHost();
    }

    public void setOriginHost(final String originHost) {
        $javassist_write_originHost(originHost);
    }

    public String getOriginModule() {
        return $javassist_read_originModule();
    }

    public void setOriginModule(final String originModule) {
        $javassist_write_originModule(originModule);
    }

    public Date getReceiveTime() {
        return $javassist_read_receiveTime();
    }

    public void setReceiveTime(final Date receiveTime) {
        $javassist_write_receiveTime(receiveTime);
    }

    @Transient
    public void clearRelations() {
    }

    @FlexTransient
    @XmlTransient
    @Generated
    protected static EntityMetaData ENTITY_METADATA;


    static {
        Map<String, String> hashProperties = new LinkedHashMap<String, String>();
        Map<String, String> hurProperties = new LinkedHashMap<String, String>();
        // Initialize Composition Parent Relations
        Set<String> compositeParentRelations = new LinkedHashSet<String>();
        // Initialize Discrepant Relations
        Set<String> discrepantRelations = new LinkedHashSet<String>();
        // Initialize Composition Child Relations
        Set<String> compositeChildRelations = new LinkedHashSet<String>();
        Map<String, String> localUniqueConstraintProperties = new LinkedHashMap<String, String>();

        ENTITY_METADATA = new EntityMetaData(
                Notification.class,
                Collections.unmodifiableMap(hashProperties),
                Collections.unmodifiableMap(hurProperties),
                Collections.unmodifiableSet(compositeParentRelations),
                Collections.unmodifiableSet(discrepantRelations),
                Collections.unmodifiableSet(compositeChildRelations),
                Collections.unmodifiableMap(localUniqueConstraintProperties)
        );
    }

    @Transient
    public EntityMetaData getEntityMetaData() {
        return ENTITY_METADATA;
    }

    @Override
    public Set<String> getCompositeParentRelations() {
        return super.getCompositeParentRelations();
    }

    @Override
    @Transient
    public Set<String> getCompositeChildRelations() {
        return super.getCompositeChildRelations();
    }

    @Override
    @Generated
    public Set<? extends InventoryEntity> getCompositionParents() {
        return super.getCompositionParents();
    }

    @Override
    @Generated
    public Set<? extends InventoryEntity> getCompositionChildren() {
        return super.getCompositionChildren();
    }

    @Override
    @Transient
    public Set<String> getAggregateParentRelations() {
        return super.getAggregateParentRelations();
    }

    @Transient
    protected Class<? extends DomainObject> getDomainClass() {
        return DOMAIN_CLASS;
    }

    public void verifyKeyFieldsPopulated() throws UniqueKeyException {
        if (getEventId() == null)
            throw new UniqueKeyException("Notification has a null value in unique key field \"eventId\"");
    }

    @Transient
    public List<UORPairs> getUORParams(boolean singleUor, Class<?> relatedClass, boolean useInherited, boolean classMatched) throws UniqueKeyException {
        verifyKeyFieldsPopulated();
        List<UORPairs> allOptionalUors = new ArrayList<UORPairs>();
        List<UORPairs> optionalUors = new ArrayList<UORPairs>();
        List<List<List<NameValuePair>>> mandatoryRelations = new ArrayList<List<List<NameValuePair>>>();
        boolean isOptionalUorRequired = true;

        if (isOptionalUorRequired) {
            UORPairs uorPairs = new UORPairs();
            if (relatedClass != null && !Notification.class.isAssignableFrom(relatedClass))
                uorPairs.addFirst(new NameValuePair("class=", "com.veldetia.cc.event.cose.Notification"));
            uorPairs.addFirst(new NameValuePair("eventId=", this.getEventId().toString()));
            optionalUors.add(uorPairs);
        }

        List<List<NameValuePair>> basicMandatoryUor;
        if (!mandatoryRelations.isEmpty()) {
            basicMandatoryUor = EntityUtils.combineMandatoryRelations(mandatoryRelations);
            optionalUors = EntityUtils.combineMandatoryWithOptionalUORs(optionalUors, basicMandatoryUor, singleUor);
        }

        allOptionalUors.addAll(optionalUors);
        
        return allOptionalUors;
    }

    @Override
    @Transient
    public Map<String, Object> getUniqueKeyParameters() {
        Map<String, Object> key = new HashMap<String, Object>();
        key.put("eventId", getEventId());
        key.putAll(super.getUniqueKeyParameters());
        return key;
    }

    @Transient
    public boolean isEquivalent(final InventoryEntity o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Notification)) {
            return false;
        }
        if (!Hibernate.getClass(o).equals(Hibernate.getClass(this))) {
            return false;
        }
        final Notification notificationEntity = (Notification) o;
        if (getObjectId() != 0L && getObjectId() == notificationEntity.getObjectId()) {
            return true;
        }
        boolean attributesMatch = (getEventId() == null) ? false : getEventId().equals(notificationEntity.getEventId());

        if (attributesMatch) {
            return true;
        }
        return false;
    }

    private transient FieldHandler $JAVASSIST_READ_WRITE_HANDLER;

    @Override
    public FieldHandler getFieldHandler() {
        return $JAVASSIST_READ_WRITE_HANDLER;
    }

    public void setFieldHandler(FieldHandler handler) {
        $JAVASSIST_READ_WRITE_HANDLER = handler;
    }    

    public Boolean $javassist_read_acknowledged() {
        return getFieldHandler() == null ? acknowledged : (Boolean) getFieldHandler().readObject(this, "acknowledged", acknowledged);
    }

    public void $javassist_write_acknowledged(Boolean acknowledged) {
        if (getFieldHandler() == null) {
            this.acknowledged = acknowledged;
        } else {
            this.acknowledged = (Boolean) getFieldHandler().writeObject(this, "acknowledged", this.acknowledged, acknowledged);
        }
    }    

    public String $javassist_read_acknowledgedBy() {
        return getFieldHandler() == null ? acknowledgedBy : (String) getFieldHandler().readObject(this, "acknowledgedBy", acknowledgedBy);
    }

    public void $javassist_write_acknowledgedBy(String acknowledgedBy) {
        if (getFieldHandler() == null) {
            this.acknowledgedBy = acknowledgedBy;
        } else {
            this.acknowledgedBy = (String) getFieldHandler().writeObject(this, "acknowledgedBy", this.acknowledgedBy, acknowledgedBy);
        }
    }    

    public Date $javassist_read_acknowledgedTime() {
        return getFieldHandler() == null ? acknowledgedTime : (Date) getFieldHandler().readObject(this, "acknowledgedTime", acknowledgedTime);
    }

    public void $javassist_write_acknowledgedTime(Date acknowledgedTime) {
        if (getFieldHandler() == null) {
            this.acknowledgedTime = acknowledgedTime;
        } else {
            this.acknowledgedTime = (Date) getFieldHandler().writeObject(this, "acknowledgedTime", this.acknowledgedTime, acknowledgedTime);
        }
    }    

    public String $javassist_read_additionalId() {
        return getFieldHandler() == null ? additionalId : (String) getFieldHandler().readObject(this, "additionalId", additionalId);
    }

    public void $javassist_write_additionalId(String additionalId) {
        if (getFieldHandler() == null) {
            this.additionalId = additionalId;
        } else {
            this.additionalId = (String) getFieldHandler().writeObject(this, "additionalId", this.additionalId, additionalId);
        }
    }    

    public Boolean $javassist_read_clearTrapSent() {
        return getFieldHandler() == null ? clearTrapSent : (Boolean) getFieldHandler().readObject(this, "clearTrapSent", clearTrapSent);
    }

    public void $javassist_write_clearTrapSent(Boolean clearTrapSent) {
        if (getFieldHandler() == null) {
            this.clearTrapSent = clearTrapSent;
        } else {
            this.clearTrapSent = (Boolean) getFieldHandler().writeObject(this, "clearTrapSent", this.clearTrapSent, clearTrapSent);
        }
    }    

    public Long $javassist_read_eventId() {
        return getFieldHandler() == null ? eventId : (Long) getFieldHandler().readObject(this, "eventId", eventId);
    }

    public void $javassist_write_eventId(Long eventId) {
        if (getFieldHandler() == null) {
            this.eventId = eventId;
        } else {
            this.eventId = (Long) getFieldHandler().writeObject(this, "eventId", this.eventId, eventId);
        }
    }    

    public Date $javassist_read_generationTime() {
        return getFieldHandler() == null ? generationTime : (Date) getFieldHandler().readObject(this, "generationTime", generationTime);
    }

    public void $javassist_write_generationTime(Date generationTime) {
        if (getFieldHandler() == null) {
            this.generationTime = generationTime;
        } else {
            this.generationTime = (Date) getFieldHandler().writeObject(this, "generationTime", this.generationTime, generationTime);
        }
    }    

    public String $javassist_read_message() {
        return getFieldHandler() == null ? message : (String) getFieldHandler().readObject(this, "message", message);
    }

    public void $javassist_write_message(String message) {
        if (getFieldHandler() == null) {
            this.message = message;
        } else {
            this.message = (String) getFieldHandler().writeObject(this, "message", this.message, message);
        }
    }    

    public String $javassist_read_notificationCode() {
        return getFieldHandler() == null ? notificationCode : (String) getFieldHandler().readObject(this, "notificationCode", notificationCode);
    }

    public void $javassist_write_notificationCode(String notificationCode) {
        if (getFieldHandler() == null) {
            this.notificationCode = notificationCode;
        } else {
            this.notificationCode = (String) getFieldHandler().writeObject(this, "notificationCode", this.notificationCode, notificationCode);
        }
    }    

    public NotificationType $javassist_read_notificationType() {
        return getFieldHandler() == null ? notificationType : (NotificationType) getFieldHandler().readObject(this, "notificationType", notificationType);
    }

    public void $javassist_write_notificationType(NotificationType notificationType) {
        if (getFieldHandler() == null) {
            this.notificationType = notificationType;
        } else {
            this.notificationType = (NotificationType) getFieldHandler().writeObject(this, "notificationType", this.notificationType, notificationType);
        }
    }    

    public String $javassist_read_originComponent() {
        return getFieldHandler() == null ? originComponent : (String) getFieldHandler().readObject(this, "originComponent", originComponent);
    }

    public void $javassist_write_originComponent(String originComponent) {
        if (getFieldHandler() == null) {
            this.originComponent = originComponent;
        } else {
            this.originComponent = (String) getFieldHandler().writeObject(this, "originComponent", this.originComponent, originComponent);
        }
    }    

    public String $javassist_read_originHost() {
        return getFieldHandler() == null ? originHost : (String) getFieldHandler().readObject(this, "originHost", originHost);
    }

    public void $javassist_write_originHost(String originHost) {
        if (getFieldHandler() == null) {
            this.originHost = originHost;
        } else {
            this.originHost = (String) getFieldHandler().writeObject(this, "originHost", this.originHost, originHost);
        }
    }    

    public String $javassist_read_originModule() {
        return getFieldHandler() == null ? originModule : (String) getFieldHandler().readObject(this, "originModule", originModule);
    }

    public void $javassist_write_originModule(String originModule) {
        if (getFieldHandler() == null) {
            this.originModule = originModule;
        } else {
            this.originModule = (String) getFieldHandler().writeObject(this, "originModule", this.originModule, originModule);
        }
    }    

    public Date $javassist_read_receiveTime() {
        return getFieldHandler() == null ? receiveTime : (Date) getFieldHandler().readObject(this, "receiveTime", receiveTime);
    }

    public void $javassist_write_receiveTime(Date receiveTime) {
        if (getFieldHandler() == null) {
            this.receiveTime = receiveTime;
        } else {
            this.receiveTime = (Date) getFieldHandler().writeObject(this, "receiveTime", this.receiveTime, receiveTime);
        }
    }    
   
    
}
