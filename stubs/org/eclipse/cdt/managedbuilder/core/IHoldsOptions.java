// Stand-in for CDT's IHoldsOptions (no members are called).
package org.eclipse.cdt.managedbuilder.core;

public interface IHoldsOptions {
}
