// Stand-in for TI's group of project templates.
package com.ti.common.project.core.templates;

import java.util.ArrayList;
import java.util.List;

public class ProjectTemplateGroup {

    private final String name;
    public final List<Object> children = new ArrayList<Object>();

    public ProjectTemplateGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
