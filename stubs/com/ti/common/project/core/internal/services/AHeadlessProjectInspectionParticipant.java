// Stand-in for TI's inspection participant, through which other plug-ins extend inspect.
package com.ti.common.project.core.internal.services;

import java.util.List;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.runtime.CoreException;

public abstract class AHeadlessProjectInspectionParticipant {

    public abstract boolean processArguments(Map<String, List<String>> args);

    public abstract boolean listProducts(IConfiguration configuration, StringBuilder sb) throws CoreException;
}
