/*
 * Stand-in for the maker's object storage engine (com.veldetia.cose), written from its callers;
 * it hands the work on to Hibernate 3.6 and a JDBC database.
 */
package com.veldetia.cose.utils.vo;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.SimpleExpression;

/** field EQUALS value, with or without regard to case. */
public class StringFieldFilter extends FieldFilter {

    private final boolean caseSensitive;

    public StringFieldFilter(String field, String value, StringComparisonType comparison, boolean caseSensitive) {
        super(field, value);
        this.caseSensitive = caseSensitive;
    }

    public Criterion toCriterion() {
        SimpleExpression equals = (SimpleExpression) super.toCriterion();
        return caseSensitive ? equals : equals.ignoreCase();
    }
}
