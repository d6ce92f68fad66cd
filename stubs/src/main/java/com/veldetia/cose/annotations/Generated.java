/*
 * Stand-in for the maker's object storage engine (com.veldetia.cose), written from its callers;
 * it hands the work on to Hibernate 3.6 and a JDBC database.
 */
package com.veldetia.cose.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks members that the maker's entity generator wrote. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Generated {
}
