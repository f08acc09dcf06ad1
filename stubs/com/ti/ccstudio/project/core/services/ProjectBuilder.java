// Stand-in for CCS's project builder.
package com.ti.ccstudio.project.core.services;

import com.ti.common.project.core.services.AServiceCallback;

import org.eclipse.core.resources.IProject;

public class ProjectBuilder {

    public static final ProjectBuilder INSTANCE = new ProjectBuilder();

    public static class ProjectBuildCommand {
        public ProjectBuildCommand(IProject project) {
            throw new UnsupportedOperationException("issue 5: buildProject");
        }

        public ProjectBuildCommand(java.util.Set<IProject> projects, String configurationName, int buildKind) {
            throw new UnsupportedOperationException("issue 5: buildProject");
        }
    }

    public void buildProjects(ProjectBuildCommand cmd, AServiceCallback callback) {
        throw new UnsupportedOperationException("issue 5: buildProject");
    }
}
