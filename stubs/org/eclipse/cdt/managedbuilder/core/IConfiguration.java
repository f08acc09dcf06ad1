// Stand-in for CDT's build configuration.
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.runtime.IPath;

public interface IConfiguration {

    String getName();

    String getArtifactName();

    String getArtifactExtension();

    String getPrebuildStep();

    String getPostbuildStep();

    IResourceInfo getResourceInfo(IPath path, boolean exactPath);

    IToolChain getToolChain();

    ITool[] getTools();
}
