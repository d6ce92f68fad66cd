/*
 * Stand-in for the maker's GRC settings library (com.veldetia.cs.grc), written from its callers.
 */
package com.veldetia.cs.grc;

/** One name=value line of a GRC section. */
public class GRCParam {

    private final String name;
    private final String value;

    public GRCParam(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
