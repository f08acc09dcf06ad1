// Stand-in for CDT's build macro provider.
package org.eclipse.cdt.managedbuilder.macros;

import org.eclipse.cdt.core.cdtvariables.ICdtVariable;

public interface IBuildMacroProvider {

    int CONTEXT_CONFIGURATION = 3;
    int CONTEXT_PROJECT = 4;
    int CONTEXT_WORKSPACE = 5;

    /** The variables of the context (a configuration) and, with includeParentContexts, of its project and workspace. */
    ICdtVariable[] getVariables(int contextType, Object contextData, boolean includeParentContexts);
}
