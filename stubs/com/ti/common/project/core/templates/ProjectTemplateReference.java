// Stand-in for TI's project template reference: a template and the files (path and text) it adds to a project.
package com.ti.common.project.core.templates;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProjectTemplateReference {

    private final String id;
    private final String name;
    public final Map<String, String> files = new LinkedHashMap<String, String>();

    public ProjectTemplateReference(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
