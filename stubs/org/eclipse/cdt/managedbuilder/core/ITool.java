// Stand-in for CDT's build tool.
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.runtime.IPath;

public interface ITool extends IHoldsOptions {

    String getId();

    String getName();

    IOption[] getOptions();

    boolean buildsFileType(String extension);

    String getToolCommand() throws BuildException;

    String getCommandLinePattern() throws BuildException;

    /** The flags for the input file (project-relative; null: the configuration's), with variables expanded. */
    String getToolCommandFlagsString(IPath inputFile, IPath outputFile) throws BuildException;
}
