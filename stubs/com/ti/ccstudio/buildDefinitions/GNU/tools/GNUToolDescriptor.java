// Stand-in for CCS's GNU tool descriptor.
package com.ti.ccstudio.buildDefinitions.GNU.tools;

import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.common.project.core.Version;

import org.eclipse.core.runtime.IPath;

public class GNUToolDescriptor extends CodegenToolDescriptor {

    public GNUToolDescriptor(ISAFamily isaFamily, Version version, IPath location) {
        super(isaFamily, version, location);
    }

    public IPath getGccCommand() {
        return getCommand("gcc");
    }

    public IPath getAsCommand() {
        return getCommand("as");
    }

    public IPath getLdCommand() {
        return getCommand("ld");
    }

    public IPath getArCommand() {
        return getCommand("ar");
    }
}
