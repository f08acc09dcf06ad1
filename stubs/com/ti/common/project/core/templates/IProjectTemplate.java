// Stand-in for TI's project template: only the description of a file that a project copies or links.
package com.ti.common.project.core.templates;

import java.io.File;
import java.net.URI;

import org.eclipse.core.resources.IResource;

public interface IProjectTemplate {

    class FileData {

        public enum Action {
            COPY, LINK
        }

        public final URI location;
        public final Action action;
        /** The project resource the file became, once it has been copied or linked. */
        public IResource targetResource;
        /** The file it was copied from. */
        public File originalFile;

        public FileData(URI location, Action action) {
            this.location = location;
            this.action = action;
        }

        @Override
        public String toString() {
            return targetResource != null ? targetResource.getProjectRelativePath().toString() : location.getPath();
        }
    }
}
