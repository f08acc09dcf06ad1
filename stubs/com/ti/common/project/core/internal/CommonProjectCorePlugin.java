// Stand-in for TI's common project core plug-in: no other plug-in contributes creation or inspection participants.
package com.ti.common.project.core.internal;

import com.ti.common.project.core.internal.services.AHeadlessProjectCreationParticipant;
import com.ti.common.project.core.internal.services.AHeadlessProjectInspectionParticipant;

import java.util.LinkedHashSet;
import java.util.Set;

public class CommonProjectCorePlugin {

    private static final CommonProjectCorePlugin plugin = new CommonProjectCorePlugin();

    public static CommonProjectCorePlugin getDefault() {
        return plugin;
    }

    public Set<AHeadlessProjectCreationParticipant> createHeadlessProjectCreationParticipants() {
        return new LinkedHashSet<AHeadlessProjectCreationParticipant>();
    }

    public Set<AHeadlessProjectInspectionParticipant> createHeadlessProjectInspectionParticipants() {
        return new LinkedHashSet<AHeadlessProjectInspectionParticipant>();
    }
}
