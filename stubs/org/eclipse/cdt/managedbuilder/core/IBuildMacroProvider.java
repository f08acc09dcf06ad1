// Stand-in for CDT's build macro provider.
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.cdt.core.cdtvariables.ICdtVariable;

public interface IBuildMacroProvider {

    /** The variables of the context (3: a configuration) and, with includeParentContexts, of its project and workspace. */
    ICdtVariable[] getVariables(int contextType, Object contextData, boolean includeParentContexts);
}
