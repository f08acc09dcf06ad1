// Stand-in for CDT's IResourceInfo (no members are called).
package org.eclipse.cdt.managedbuilder.core;

public interface IResourceInfo {
}
