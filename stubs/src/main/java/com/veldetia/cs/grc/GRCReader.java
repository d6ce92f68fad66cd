/*
 * Stand-in for the maker's GRC settings library (com.veldetia.cs.grc), written from its callers.
 */
package com.veldetia.cs.grc;

import java.io.IOException;
import java.util.List;

/** Reads parameters of a GRC settings file; the context names the file. */
public interface GRCReader {

    GRCParam getParameter(String name, String section, String context) throws IOException;

    List<GRCParam> getParameters(String section, String context) throws IOException;

    List<GRCSection> getSections(String context) throws IOException;

    /** Finds the parameters whose name and section match the expressions ('*' is a wildcard). */
    List<GRCParamPath> findParameters(String nameExpr, String sectionExpr, String context) throws IOException;
}
