/*
 * Stand-in for the maker's RIA server API annotations (com.veldetia.ria.server.api.annotations).
 */
package com.veldetia.ria.server.api.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks what the maker's Flex client layer treats specially; nothing here reads it. */
@Retention(RetentionPolicy.RUNTIME)
public @interface FlexEnum {
}
