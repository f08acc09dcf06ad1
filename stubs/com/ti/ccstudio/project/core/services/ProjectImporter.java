// Stand-in for CCS's project importer.
package com.ti.ccstudio.project.core.services;

import com.ti.common.project.core.services.AServiceCallback;
import com.ti.common.project.core.templates.IProjectTemplate;

import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

public class ProjectImporter {

    public static final ProjectImporter INSTANCE = new ProjectImporter();

    public static class ProjectImportSpec {
        public Set<IProjectTemplate.FileData> filesToCopy;
    }

    public static class ProjectImportCommand {
        public IPath location;
        public boolean copyIntoWorkspace;
        public boolean autoImportReferencedProjects;
        public IPath referencedProjectSearchDirectory;

        public ProjectImportCommand(IPath location) {
            this.location = location;
        }

        public void definePathVariable(String name, String value, boolean isProjectScope) {
        }

        public ProjectImportSpec getProjectImportSpec() {
            throw new UnsupportedOperationException("issue 6: importProject");
        }
    }

    public static class LegacyProjectImportCommand {
        public IPath pjtFile;
        public Map<String, IPath> commonRoot;
        public boolean copyIntoWorkspace;
        public boolean createSubdirectory;
        public boolean overwrite;

        public LegacyProjectImportCommand(IPath pjtFile) {
            this.pjtFile = pjtFile;
        }

        public void definePathVariable(String name, String value, boolean isProjectScope) {
        }
    }

    public IProject importProject(ProjectImportCommand cmd, AServiceCallback callback) {
        throw new UnsupportedOperationException("issue 6: importProject");
    }

    public void importLegacyProject(LegacyProjectImportCommand cmd, AServiceCallback callback) {
        throw new UnsupportedOperationException("issue 6: importProject_legacy");
    }
}
