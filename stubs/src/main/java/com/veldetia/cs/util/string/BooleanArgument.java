/*
 * Stand-in for the maker's string utility library (com.veldetia.cs.util.string), written from its callers.
 */
package com.veldetia.cs.util.string;

/** A command line flag: its value is true once the flag was given. */
public class BooleanArgument {

    private final String flag;
    private final String description;
    private boolean value;

    public BooleanArgument(String flag, String description) {
        this.flag = flag;
        this.description = description;
    }

    public boolean getValue() {
        return value;
    }

    String getFlag() {
        return flag;
    }

    String getDescription() {
        return description;
    }

    void set() {
        value = true;
    }
}
