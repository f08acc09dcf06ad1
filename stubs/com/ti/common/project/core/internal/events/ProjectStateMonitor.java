// Stand-in for TI's project state monitor: a project is loaded once it is open; updating its core model reads its
// configurations anew from its settings.
package com.ti.common.project.core.internal.events;

import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;

public class ProjectStateMonitor {

    public static final ProjectStateMonitor INSTANCE = new ProjectStateMonitor();

    public boolean ensureIsLoaded(IProject project, long timeout) {
        return project.isOpen();
    }

    public void updateProjectCoreModel(IProject project) {
        ManagedBuildManager.reset(project);
    }
}
