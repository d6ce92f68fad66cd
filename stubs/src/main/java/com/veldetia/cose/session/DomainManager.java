/*
 * Stand-in for the maker's object storage engine (com.veldetia.cose), written from its callers;
 * it hands the work on to Hibernate 3.6 and a JDBC database.
 */
package com.veldetia.cose.session;

import com.veldetia.cose.utils.vo.FieldFilter;
import com.veldetia.cose.utils.vo.QueryRequest;
import com.veldetia.cose.utils.vo.QueryResult;

import org.hibernate.Criteria;
import org.hibernate.LockMode;
import org.hibernate.Session;

/** Persists, attaches and queries entities over one Hibernate session. */
public class DomainManager {

    private final Session session;
    private final Transaction transaction;

    public DomainManager(Session session) {
        this.session = session;
        this.transaction = new Transaction(session);
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public void persist(Object entity) {
        session.persist(entity);
    }

    /** Attaches a detached entity to the session; a modified one is written at commit. */
    public void attach(Object entity, boolean modified) {
        if (modified) {
            session.update(entity);
        } else {
            session.lock(entity, LockMode.NONE);
        }
    }

    public <T> T newInstance(Class<T> entityClass) {
        try {
            return entityClass.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot create " + entityClass.getName(), e);
        }
    }

    /** Returns the entities that match every filter of the request, from first on, at most max (-1 for all). */
    @SuppressWarnings("unchecked")
    public <T> QueryResult<T> query(Class<T> entityClass, int first, int max, QueryRequest request) {
        Criteria criteria = session.createCriteria(entityClass).setFirstResult(first);
        if (max >= 0) {
            criteria.setMaxResults(max);
        }
        for (FieldFilter filter : request.getFilterList()) {
            criteria.add(filter.toCriterion());
        }
        return new QueryResult<T>(criteria.list());
    }

    public void close() {
        session.close();
    }
}
