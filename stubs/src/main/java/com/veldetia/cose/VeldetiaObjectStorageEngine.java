/*
 * Stand-in for the maker's object storage engine (com.veldetia.cose), written from its callers;
 * it hands the work on to Hibernate 3.6 and a JDBC database.
 */
package com.veldetia.cose;

import com.veldetia.cose.session.DomainManager;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * A storage realm: its settings are the Hibernate configuration "&lt;realm&gt;.cfg.xml" on the class path.
 * System properties named "hibernate.*" override them, so a run can point the realm at another database.
 */
public class VeldetiaObjectStorageEngine {

    private static final Map<String, VeldetiaObjectStorageEngine> realms = new HashMap<String, VeldetiaObjectStorageEngine>();

    private final SessionFactory sessionFactory;

    private VeldetiaObjectStorageEngine(String realm) {
        Configuration configuration = new Configuration().configure("/" + realm + ".cfg.xml");
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("hibernate.")) {
                configuration.setProperty(key, System.getProperty(key));
            }
        }
        sessionFactory = configuration.buildSessionFactory();
    }

    public static synchronized VeldetiaObjectStorageEngine getRealm(String realm) {
        VeldetiaObjectStorageEngine engine = realms.get(realm);
        if (engine == null) {
            engine = new VeldetiaObjectStorageEngine(realm);
            realms.put(realm, engine);
        }
        return engine;
    }

    /** A domain manager over a new session of this realm; the caller closes it. */
    public DomainManager getDomainManager() {
        return new DomainManager(sessionFactory.openSession());
    }
}
