// Stand-in for CCS's build model loader: loads the managed-build tool definitions.
package com.ti.ccstudio.buildmodel;

import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;

public class BuildModelLoader {

    public static void initialize() throws Exception {
        ManagedBuildManager.loadDefinitions();
    }
}
