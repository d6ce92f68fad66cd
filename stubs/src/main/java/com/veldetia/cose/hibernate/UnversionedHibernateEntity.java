/*
 * Stand-in for the maker's object storage engine (com.veldetia.cose), written from its callers;
 * it hands the work on to Hibernate 3.6 and a JDBC database.
 */
package com.veldetia.cose.hibernate;

import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.model.EntityMetaData;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/** Base of the stored entities without a version column: the generated object id and the name. */
@MappedSuperclass
public abstract class UnversionedHibernateEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue
    @Column(name = "OBJECT_ID")
    private long objectId;

    @Column(name = "NAME")
    private String name;

    protected UnversionedHibernateEntity() {
    }

    protected UnversionedHibernateEntity(String name) {
        this.name = name;
    }

    public abstract EntityMetaData getEntityMetaData();

    public long getObjectId() {
        return objectId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Set<String> getCompositeParentRelations() {
        return getEntityMetaData().getCompositeParentRelations();
    }

    public Set<String> getCompositeChildRelations() {
        return getEntityMetaData().getCompositeChildRelations();
    }

    /** This base holds no aggregate relations of its own. */
    public Set<String> getAggregateParentRelations() {
        return Collections.emptySet();
    }

    public Set<? extends InventoryEntity> getCompositionParents() {
        return related(getCompositeParentRelations());
    }

    public Set<? extends InventoryEntity> getCompositionChildren() {
        return related(getCompositeChildRelations());
    }

    /** The values of the entity's local unique constraint properties. */
    public Map<String, Object> getUniqueKeyParameters() {
        Map<String, Object> key = new HashMap<String, Object>();
        for (String property : getEntityMetaData().getLocalUniqueConstraintProperties().keySet()) {
            key.put(property, read(property));
        }
        return key;
    }

    private Set<InventoryEntity> related(Set<String> relations) {
        Set<InventoryEntity> entities = new LinkedHashSet<InventoryEntity>();
        for (String relation : relations) {
            Object value = read(relation);
            if (value instanceof InventoryEntity) {
                entities.add((InventoryEntity) value);
            }
        }
        return entities;
    }

    private Object read(String property) {
        for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(property);
                field.setAccessible(true);
                return field.get(this);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No property " + property + " in " + getClass().getName());
    }
}
