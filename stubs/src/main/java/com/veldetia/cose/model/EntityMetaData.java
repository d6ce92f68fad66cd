/*
 * Stand-in for the maker's object storage engine (com.veldetia.cose), written from its callers;
 * it hands the work on to Hibernate 3.6 and a JDBC database.
 */
package com.veldetia.cose.model;

import java.util.Map;
import java.util.Set;

/** What an entity class declares about its keys and relations. */
public class EntityMetaData {

    private final Set<String> compositeParentRelations;
    private final Set<String> compositeChildRelations;
    private final Map<String, String> localUniqueConstraintProperties;

    public EntityMetaData(Class<?> entityClass, Map<String, String> hashProperties, Map<String, String> hurProperties,
                          Set<String> compositeParentRelations, Set<String> discrepantRelations,
                          Set<String> compositeChildRelations, Map<String, String> localUniqueConstraintProperties) {
        this.compositeParentRelations = compositeParentRelations;
        this.compositeChildRelations = compositeChildRelations;
        this.localUniqueConstraintProperties = localUniqueConstraintProperties;
    }

    public Set<String> getCompositeParentRelations() {
        return compositeParentRelations;
    }

    public Set<String> getCompositeChildRelations() {
        return compositeChildRelations;
    }

    public Map<String, String> getLocalUniqueConstraintProperties() {
        return localUniqueConstraintProperties;
    }
}
