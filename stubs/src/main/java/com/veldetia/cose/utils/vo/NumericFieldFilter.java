/*
 * Stand-in for the maker's object storage engine (com.veldetia.cose), written from its callers;
 * it hands the work on to Hibernate 3.6 and a JDBC database.
 */
package com.veldetia.cose.utils.vo;

public class NumericFieldFilter extends FieldFilter {

    public NumericFieldFilter(String field, Number value, ComparisonType comparison) {
        super(field, value);
    }
}
