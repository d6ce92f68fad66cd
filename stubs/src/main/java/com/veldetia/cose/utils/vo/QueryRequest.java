/*
 * Stand-in for the maker's object storage engine (com.veldetia.cose), written from its callers;
 * it hands the work on to Hibernate 3.6 and a JDBC database.
 */
package com.veldetia.cose.utils.vo;

import java.util.ArrayList;
import java.util.List;

/** The filters that a query's results must all match. */
public class QueryRequest {

    private List<FieldFilter> filterList = new ArrayList<FieldFilter>();

    public List<FieldFilter> getFilterList() {
        return filterList;
    }

    public void setFilterList(List<FieldFilter> filterList) {
        this.filterList = filterList;
    }
}
