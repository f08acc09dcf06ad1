// Stand-in for CDT's managed project.
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedProject {

    IConfiguration[] getConfigurations();
}
