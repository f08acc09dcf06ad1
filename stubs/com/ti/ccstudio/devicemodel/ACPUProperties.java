// Stand-in for CCS's CPU properties: only the directive of a file a new project copies.
package com.ti.ccstudio.devicemodel;

import org.eclipse.core.runtime.IPath;

public abstract class ACPUProperties {

    public static class FileToCopyDirective {
        public final IPath path;

        public FileToCopyDirective(IPath path) {
            this.path = path;
        }
    }
}
