/*
 * Stand-in for the maker's GRC settings library (com.veldetia.cs.grc), written from its callers.
 */
package com.veldetia.cs.grc;

import java.util.ArrayList;
import java.util.List;

/** A [section] of a GRC file and its parameters, in file order. */
public class GRCSection {

    private final String name;
    private final List<GRCParam> params = new ArrayList<GRCParam>();

    public GRCSection(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    List<GRCParam> getParams() {
        return params;
    }
}
