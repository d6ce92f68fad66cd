/*
 * Stand-in for the maker's object storage engine (com.veldetia.cose), written from its callers;
 * it hands the work on to Hibernate 3.6 and a JDBC database.
 */
package com.veldetia.cose.session;

import com.veldetia.cose.exceptions.TransactionException;

import org.hibernate.Session;

/** The transaction of a domain manager's session. */
public class Transaction {

    private final Session session;
    private org.hibernate.Transaction transaction;

    Transaction(Session session) {
        this.session = session;
    }

    public void begin() {
        transaction = session.beginTransaction();
    }

    public void commit() throws TransactionException {
        try {
            transaction.commit();
        } catch (RuntimeException e) {
            throw new TransactionException("Commit failed", e);
        }
    }

    public void rollback() throws TransactionException {
        try {
            transaction.rollback();
        } catch (RuntimeException e) {
            throw new TransactionException("Rollback failed", e);
        }
    }
}
