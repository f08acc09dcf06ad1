// Stand-in for TI's creation participant, through which other plug-ins extend createProject.
package com.ti.common.project.core.internal.services;

import com.ti.ccstudio.project.core.services.ProjectCreator;
import com.ti.common.project.core.services.AServiceCallback;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.runtime.CoreException;

public abstract class AHeadlessProjectCreationParticipant {

    public abstract int getNumRequiredParameters(String arg);

    public abstract String mapLegacyArgument(String arg);

    public abstract void printHelp();

    public abstract boolean processArguments(Map<String, List<String>> args, ProjectCreator.CCSProjectCreationCommand cmd,
        AServiceCallback callback);

    public abstract boolean validateArguments(Map<String, List<String>> args, ProjectCreator.CCSProjectCreationCommand cmd,
        AServiceCallback callback) throws CoreException;

    public abstract Set<ITool> getApplicableTools() throws CoreException;
}
