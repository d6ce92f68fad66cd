/*
 * Stand-in for the maker's object storage engine (com.veldetia.cose), written from its callers;
 * it hands the work on to Hibernate 3.6 and a JDBC database.
 */
package com.veldetia.cose.utils.vo;

import org.hibernate.criterion.Criterion;

/** A condition on one field of an entity, turned into a Hibernate criterion. */
public abstract class FieldFilter {

    private final String field;

    protected FieldFilter(String field) {
        this.field = field;
    }

    protected String getField() {
        return field;
    }

    public abstract Criterion toCriterion();
}
