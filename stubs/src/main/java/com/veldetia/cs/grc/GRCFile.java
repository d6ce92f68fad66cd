/*
 * Stand-in for the maker's GRC settings library (com.veldetia.cs.grc), written from its callers.
 * Format: "[section]" lines, each followed by its "name=value" lines; '#' starts a comment.
 */
package com.veldetia.cs.grc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** Reads the GRC files of one directory; each call reads the file that its context names. */
public class GRCFile implements GRCReader {

    private final String directory;

    public GRCFile(String directory) {
        this.directory = directory;
    }

    /** Checks that the file can be read and splits its path into directory and context. */
    public static GRCFileInfo getFileInfo(String path) throws IOException {
        File file = new File(path).getAbsoluteFile();
        if (!file.isFile() || !file.canRead()) {
            throw new FileNotFoundException("GRC file cannot be read: " + path);
        }
        return new GRCFileInfo(file.getParent(), file.getName());
    }

    public List<GRCSection> getSections(String context) throws IOException {
        List<GRCSection> sections = new ArrayList<GRCSection>();
        BufferedReader in = new BufferedReader(new FileReader(new File(directory, context)));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                int comment = line.indexOf('#');
                line = (comment < 0 ? line : line.substring(0, comment)).trim();
                int eq = line.indexOf('=');
                if (line.startsWith("[") && line.endsWith("]")) {
                    sections.add(new GRCSection(line.substring(1, line.length() - 1).trim()));
                } else if (eq > 0 && !sections.isEmpty()) {
                    sections.get(sections.size() - 1).getParams().add(
                            new GRCParam(line.substring(0, eq).trim(), line.substring(eq + 1).trim()));
                }
            }
        } finally {
            in.close();
        }
        return sections;
    }

    public List<GRCParam> getParameters(String section, String context) throws IOException {
        List<GRCParam> params = new ArrayList<GRCParam>();
        for (GRCSection s : getSections(context)) {
            if (s.getName().equals(section)) {
                params.addAll(s.getParams());
            }
        }
        return params;
    }

    public GRCParam getParameter(String name, String section, String context) throws IOException {
        for (GRCParam param : getParameters(section, context)) {
            if (param.getName().equals(name)) {
                return param;
            }
        }
        return null;
    }

    public List<GRCParamPath> findParameters(String nameExpr, String sectionExpr, String context) throws IOException {
        Pattern names = wildcard(nameExpr);
        Pattern sections = wildcard(sectionExpr);
        List<GRCParamPath> found = new ArrayList<GRCParamPath>();
        for (GRCSection s : getSections(context)) {
            for (GRCParam param : s.getParams()) {
                if (sections.matcher(s.getName()).matches() && names.matcher(param.getName()).matches()) {
                    found.add(new GRCParamPath(s.getName(), param));
                }
            }
        }
        return found;
    }

    private static Pattern wildcard(String expr) {
        return Pattern.compile(("\\Q" + expr + "\\E").replace("*", "\\E.*\\Q"));
    }
}
