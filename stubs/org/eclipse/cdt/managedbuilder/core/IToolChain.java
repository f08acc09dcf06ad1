// Stand-in for CDT's IToolChain (no members are called).
package org.eclipse.cdt.managedbuilder.core;

public interface IToolChain {
}
