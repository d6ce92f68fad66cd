/*
 * Stand-in for the maker's object storage engine (com.veldetia.cose), written from its callers;
 * it hands the work on to Hibernate 3.6 and a JDBC database.
 */
package com.veldetia.cose.utils;

import java.util.LinkedList;

/** The ordered name/value pairs of one unique object reference. */
public class UORPairs extends LinkedList<NameValuePair> {

    private static final long serialVersionUID = 1L;
}
