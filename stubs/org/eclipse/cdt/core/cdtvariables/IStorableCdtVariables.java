// Stand-in for CDT's set of stored variables.
package org.eclipse.cdt.core.cdtvariables;

public interface IStorableCdtVariables {

    ICdtVariable[] getMacros();
}
