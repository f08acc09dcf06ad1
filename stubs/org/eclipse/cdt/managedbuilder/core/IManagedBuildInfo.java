// Stand-in for CDT's IManagedBuildInfo (no members are called).
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedBuildInfo {
}
