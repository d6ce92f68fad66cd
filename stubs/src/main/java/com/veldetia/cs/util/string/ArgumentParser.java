/*
 * Stand-in for the maker's string utility library (com.veldetia.cs.util.string), written from its callers.
 */
package com.veldetia.cs.util.string;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/** Parses command line flags; what is not a known flag is handed back. */
public class ArgumentParser {

    private final List<BooleanArgument> arguments = new ArrayList<BooleanArgument>();

    public void addArgument(BooleanArgument argument) {
        arguments.add(argument);
    }

    /** Sets the flags that were given and returns the other arguments, in order. */
    public List<String> parse(String[] args) {
        List<String> extra = new ArrayList<String>();
        for (String arg : args) {
            BooleanArgument flag = null;
            for (BooleanArgument argument : arguments) {
                if (argument.getFlag().equals(arg)) {
                    flag = argument;
                }
            }
            if (flag != null) {
                flag.set();
            } else {
                extra.add(arg);
            }
        }
        return extra;
    }

    public void printUsage(PrintWriter out) {
        out.println("Options:");
        for (BooleanArgument argument : arguments) {
            out.println("  " + argument.getFlag() + "\t" + argument.getDescription());
        }
        out.flush();
    }
}
