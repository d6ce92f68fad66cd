/*
 * Stand-in for the maker's GRC settings library (com.veldetia.cs.grc), written from its callers.
 */
package com.veldetia.cs.grc;

/** Where a GRC file lies: its directory, and the context (the file's name) that the reader is asked with. */
public class GRCFileInfo {

    private final String directory;
    private final String context;

    public GRCFileInfo(String directory, String context) {
        this.directory = directory;
        this.context = context;
    }

    public String getDirectory() {
        return directory;
    }

    public String getContext() {
        return context;
    }
}
