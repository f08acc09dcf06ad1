// Stand-in for CDT's core plug-in: the indexer, and the user-defined build variables (workspace ones in
// instance-scope preferences, project and configuration ones in the project's settings).
package org.eclipse.cdt.core;

import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;

import org.eclipse.cdt.core.cdtvariables.CdtVariable;
import org.eclipse.cdt.core.cdtvariables.ICdtVariable;
import org.eclipse.cdt.core.cdtvariables.IStorableCdtVariables;
import org.eclipse.cdt.core.cdtvariables.IUserVarSupplier;
import org.eclipse.cdt.core.index.IIndexManager;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.internal.core.pdom.PDOMManager;
import org.eclipse.cdt.managedbuilder.core.Configuration;
import org.eclipse.core.runtime.preferences.InstanceScope;

public class CCorePlugin {

    public static final String PLUGIN_ID = "org.eclipse.cdt.core";

    private static final PDOMManager indexManager = new PDOMManager();

    private static final IUserVarSupplier userVarSupplier = new IUserVarSupplier() {
        @Override
        public ICdtVariable[] getMacros(ICConfigurationDescription configuration) {
            Configuration c = (Configuration) configuration;
            // Unlike CDT, where user-defined build variables belong to the configuration alone,
            // this stub returns the project-wide "var." entries followed by the configuration's
            // own "<name>.var." entries.
            java.util.List<ICdtVariable> variables = CdtVariable.read(CCSProjectSettings.getNode(c.getProject()), "var.");
            variables.addAll(CdtVariable.read(CCSProjectSettings.getNode(c.getProject()), c.getName() + ".var."));
            return variables.toArray(new ICdtVariable[0]);
        }

        @Override
        public IStorableCdtVariables getWorkspaceVariablesCopy() {
            ICdtVariable[] variables = CdtVariable.read(InstanceScope.INSTANCE.getNode(PLUGIN_ID), "var.").toArray(new ICdtVariable[0]);
            return () -> variables;
        }
    };

    public static IIndexManager getIndexManager() {
        return indexManager;
    }

    public static IUserVarSupplier getUserVarSupplier() {
        return userVarSupplier;
    }
}
