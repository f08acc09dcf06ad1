// Stand-in for CDT's option category.
package org.eclipse.cdt.managedbuilder.core;

public interface IOptionCategory {

    String getName();
}
