// Stand-in for CDT's managed-build exception.
package org.eclipse.cdt.managedbuilder.core;

public class BuildException extends Exception {

    private static final long serialVersionUID = 1L;

    public BuildException(String message) {
        super(message);
    }
}
