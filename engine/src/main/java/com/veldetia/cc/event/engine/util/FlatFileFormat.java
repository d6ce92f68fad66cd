/*
 * Names the two layouts a flat-file notification entry can take and maps each one's lower-case
 * config name back to its constant. The static block fills the lookup table once, when the class
 * loads, from the names given to the constructors. toString returns that same name, so
 * lookup(x.toString()) returns x.
 */
package com.veldetia.cc.event.engine.util;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * FlatFileFormat represents the format the notifications will be written to file.<br/>
 * It can be {@code CSV} or Default.
 *
 */
public enum FlatFileFormat {

    //@formatter:off
    DEFAULT_FORMAT   ("default"),
    CSV              ("csv"),

    ;           //@formatter:on

    private String                              flatFileFormat;
    private static final Map<String, FlatFileFormat> lookupTable = new HashMap<>();

    static {
        for (FlatFileFormat ff : FlatFileFormat.values()) {
            lookupTable.put(ff.getFlatFileFormat(), ff);
        }
    }

    FlatFileFormat(String format) {
        this.flatFileFormat = format;
    }

    private String getFlatFileFormat() {
        return flatFileFormat;
    }

    private final static Logger logger = Logger.getLogger("com.veldetia.cc.event.enums.FlatFileFormat");

    /**
     * Matching is exact and case-sensitive, so "CSV", an unknown name or null all return null.
     */
    public static FlatFileFormat lookup(String format) {
        return lookupTable.get(format);
    }

    @Override
    public String toString() {
        return flatFileFormat;
    }
}
