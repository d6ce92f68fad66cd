/*
 * Stand-in for the maker's object storage engine (com.veldetia.cose), written from its callers;
 * it hands the work on to Hibernate 3.6 and a JDBC database.
 */
package com.veldetia.cose.utils.vo;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

/** field EQUALS value, EQUALS being the only comparison there is. */
public class BooleanFieldFilter extends FieldFilter {

    private final Boolean value;

    public BooleanFieldFilter(String field, Boolean value, ComparisonType comparison) {
        super(field);
        this.value = value;
    }

    public Criterion toCriterion() {
        return Restrictions.eq(getField(), value);
    }
}
