// Stand-in for CCS's project settings: all of a CCS project's settings live in one project-scoped preference node;
// a configuration's keys start with its name and a dot.
package com.ti.ccstudio.project.core.internal.settings;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;

public class CCSProjectSettings {

    public static final String NODE = "com.ti.ccstudio.project.core";

    public static IEclipsePreferences getNode(IProject project) {
        // The stub keeps every setting in one project-scoped preference node. CCS keeps a
        // project's settings in its .ccsproject and .cproject files instead.
        return new ProjectScope(project).getNode(NODE);
    }

    public static String get(IProject project, String key) {
        return getNode(project).get(key, null);
    }

    /** Stores the value (null removes it) and saves the node. */
    public static void put(IProject project, String key, String value) {
        IEclipsePreferences node = getNode(project);
        if (value != null) {
            node.put(key, value);
        } else {
            node.remove(key);
        }
        try {
            node.flush();
        } catch (BackingStoreException x) {
            throw new IllegalStateException(x);
        }
    }

    public static String getOriginalName(IProject project) throws CoreException {
        return get(project, "originalName");
    }

    /** Records the name the project had first; with overwrite, also over a name recorded before. */
    public static void setOriginalName(IProject project, String name, boolean overwrite) throws CoreException {
        if (overwrite || getOriginalName(project) == null) {
            put(project, "originalName", name);
        }
    }

    /** What the project was created or imported from. */
    public static String getOrigin(IProject project) throws CoreException {
        return get(project, "origin");
    }

    public static void setOrigin(IProject project, String origin) {
        put(project, "origin", origin);
    }
}
