/*
 * Reports whether a path string is absolute on the current platform, judging only the path text.
 */
package com.veldetia.cc.event.engine.util;

import java.io.File;

public class FileUtil {

    public static boolean isAbsolute(String entry) {
        final File file = new File(entry);
        
        return file.isAbsolute();
    }
}
