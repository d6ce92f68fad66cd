/*
 * Stand-in for the maker's object storage engine (com.veldetia.cose), written from its callers;
 * it hands the work on to Hibernate 3.6 and a JDBC database.
 */
package com.veldetia.cose.utils.vo;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

/** field EQUALS value (EQUALS being the only comparison there is), turned into a Hibernate criterion. */
public abstract class FieldFilter {

    private final String field;
    private final Object value;

    protected FieldFilter(String field, Object value) {
        this.field = field;
        this.value = value;
    }

    public Criterion toCriterion() {
        return Restrictions.eq(field, value);
    }
}
