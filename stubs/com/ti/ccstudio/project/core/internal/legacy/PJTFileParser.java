// Stand-in for CCS's parser of legacy (CCS 3.x) .pjt project files: [section] headers, each followed by key=value
// lines (a quoted value loses its quotes); the project's name is [Project Settings]'s ProjectName, else the file's.
package com.ti.ccstudio.project.core.internal.legacy;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;

public class PJTFileParser {

    private final File file;
    /** Each section's key and value pairs, by the section's name (what stands between its brackets). */
    private final Map<String, List<String[]>> sections = new LinkedHashMap<String, List<String[]>>();

    private PJTFileParser(File file, List<String> lines) {
        this.file = file;
        List<String[]> section = new ArrayList<String[]>();
        for (String line : lines) {
            line = line.trim();
            if (line.startsWith("[") && line.endsWith("]")) {
                sections.put(line.substring(1, line.length() - 1), section = new ArrayList<String[]>());
            } else if (line.indexOf('=') > 0 && !line.startsWith(";")) {
                String value = line.substring(line.indexOf('=') + 1).trim();
                boolean quoted = value.length() > 1 && value.startsWith("\"") && value.endsWith("\"") && value.indexOf('"', 1) == value.length() - 1;
                section.add(new String[] { line.substring(0, line.indexOf('=')).trim(), quoted ? value.substring(1, value.length() - 1) : value });
            }
        }
    }

    /** The file's [Project Settings] only; an unreadable file has none. */
    public static PJTFileParser partialParse(File pjtFile) {
        List<String> lines = new ArrayList<String>();
        try {
            boolean inSettings = false;
            for (String line : Files.readAllLines(pjtFile.toPath(), StandardCharsets.ISO_8859_1)) {
                if (line.trim().startsWith("[")) {
                    if (inSettings) {
                        break;
                    }
                    inSettings = line.contains("[Project Settings]");
                }
                lines.add(line);
            }
        } catch (IOException x) {
            // no settings
        }
        return new PJTFileParser(pjtFile, lines);
    }

    public static PJTFileParser parse(File pjtFile) throws CoreException {
        try {
            return new PJTFileParser(pjtFile, Files.readAllLines(pjtFile.toPath(), StandardCharsets.ISO_8859_1));
        } catch (IOException x) {
            throw new CoreException(Status.error("Cannot read the project file " + pjtFile + ": " + x, x));
        }
    }

    /** The values of the key in the section. */
    public List<String> getValues(String section, String key) {
        List<String> values = new ArrayList<String>();
        for (String[] entry : sections.getOrDefault(section, List.of())) {
            if (entry[0].equals(key)) {
                values.add(entry[1]);
            }
        }
        return values;
    }

    public String getProjectName() {
        List<String> names = getValues("Project Settings", "ProjectName");
        return !names.isEmpty() ? names.get(0) : file.getName().replaceFirst("\\.[^.]*$", "");
    }

    public String getCPUFamily() {
        return String.join("", getValues("Project Settings", "CPUFamily"));
    }

    public boolean isLibrary() {
        return getValues("Project Settings", "ProjectType").contains("Library");
    }

    public List<String> getConfigurations() {
        return getValues("Project Settings", "Config");
    }

    public List<String> getSources() {
        return getValues("Source Files", "Source");
    }

    /** The options of the tool (Compiler, Linker) in the configuration ("" if none). */
    public String getOptions(String tool, String configuration) {
        return String.join(" ", getValues("\"" + tool + "\" Settings: \"" + configuration + "\"", "Options"));
    }
}
