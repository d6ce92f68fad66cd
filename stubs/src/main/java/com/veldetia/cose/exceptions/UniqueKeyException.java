/*
 * Stand-in for the maker's object storage engine (com.veldetia.cose), written from its callers;
 * it hands the work on to Hibernate 3.6 and a JDBC database.
 */
package com.veldetia.cose.exceptions;

/** Thrown when a field of an entity's unique key is not populated. */
public class UniqueKeyException extends Exception {

    public UniqueKeyException(String message) {
        super(message);
    }
}
