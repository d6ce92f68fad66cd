/*
 * Stand-in for the maker's GRC settings library (com.veldetia.cs.grc), written from its callers.
 */
package com.veldetia.cs.grc;

/** A parameter found by GRCReader.findParameters, with the section that holds it. */
public class GRCParamPath {

    private final String section;
    private final GRCParam param;

    public GRCParamPath(String section, GRCParam param) {
        this.section = section;
        this.param = param;
    }

    public String getSection() {
        return section;
    }

    public GRCParam getParam() {
        return param;
    }
}
