// Stand-in for CDT's managed project and build info: the configurations named in the project's settings.
package org.eclipse.cdt.managedbuilder.core;

import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;

public class ManagedProject implements IManagedProject, IManagedBuildInfo {

    private final IProject project;
    private final Map<String, Configuration> configurations = new HashMap<String, Configuration>();

    ManagedProject(IProject project) {
        this.project = project;
    }

    /** The configurations, in the order of the settings' comma-separated list; the same objects each time. */
    @Override
    public synchronized IConfiguration[] getConfigurations() {
        List<IConfiguration> list = new ArrayList<IConfiguration>();
        String names = CCSProjectSettings.get(project, "configurations");
        for (String name : names != null ? names.split(",") : new String[0]) {
            list.add(configurations.computeIfAbsent(name, n -> new Configuration(project, n)));
        }
        return list.toArray(new IConfiguration[0]);
    }

    public IConfiguration getConfiguration(String name) {
        for (IConfiguration configuration : getConfigurations()) {
            if (configuration.getName().equals(name)) {
                return configuration;
            }
        }
        return null;
    }

    /** The active configuration (the first if the settings name none that exists), or null. */
    public IConfiguration getActiveConfiguration() {
        IConfiguration active = getConfiguration(CCSProjectSettings.get(project, "activeConfiguration"));
        IConfiguration[] all = getConfigurations();
        return active != null ? active : all.length > 0 ? all[0] : null;
    }
}
