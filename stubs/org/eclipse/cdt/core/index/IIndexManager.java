// Stand-in for CDT's index manager (no members are called).
package org.eclipse.cdt.core.index;

public interface IIndexManager {
}
