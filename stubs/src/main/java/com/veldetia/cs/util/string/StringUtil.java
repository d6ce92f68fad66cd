/*
 * Stand-in for the maker's string utility library (com.veldetia.cs.util.string), written from its callers.
 */
package com.veldetia.cs.util.string;

import java.util.regex.Pattern;

public class StringUtil {

    /** Splits the string at each separator, trimming the parts when asked. */
    public static String[] split(String string, char separator, boolean trim) {
        String[] parts = string.split(Pattern.quote(String.valueOf(separator)), -1);
        for (int i = 0; trim && i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        return parts;
    }
}
