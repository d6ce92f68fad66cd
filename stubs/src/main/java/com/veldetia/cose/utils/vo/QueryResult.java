/*
 * Stand-in for the maker's object storage engine (com.veldetia.cose), written from its callers;
 * it hands the work on to Hibernate 3.6 and a JDBC database.
 */
package com.veldetia.cose.utils.vo;

import java.util.List;

public class QueryResult<T> {

    private final List<T> list;

    public QueryResult(List<T> list) {
        this.list = list;
    }

    public List<T> getList() {
        return list;
    }
}
