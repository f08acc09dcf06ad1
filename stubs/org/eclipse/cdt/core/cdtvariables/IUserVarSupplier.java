// Stand-in for CDT's supplier of user-defined build variables.
package org.eclipse.cdt.core.cdtvariables;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;

public interface IUserVarSupplier {

    /** The variables the user defined for the configuration and its project. */
    ICdtVariable[] getMacros(ICConfigurationDescription configuration);

    /** The variables the user defined for the workspace. */
    IStorableCdtVariables getWorkspaceVariablesCopy();
}
