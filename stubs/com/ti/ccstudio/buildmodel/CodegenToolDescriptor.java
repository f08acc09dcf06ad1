// Stand-in for CCS's code generation tool descriptor: one compiler folder tools/compiler/<prefix>_<version>.
package com.ti.ccstudio.buildmodel;

import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.common.project.core.Version;

import org.eclipse.core.runtime.IPath;

public class CodegenToolDescriptor {

    private final ISAFamily isaFamily;
    private final Version version;
    private final IPath location;

    public CodegenToolDescriptor(ISAFamily isaFamily, Version version, IPath location) {
        this.isaFamily = isaFamily;
        this.version = version;
        this.location = location;
    }

    public IPath getLocation() {
        return location;
    }

    public Version getVersion() {
        return version;
    }

    /** The program of the tool (cl, lnk, ar, hex, clang, gcc, ...) in the tool's bin folder, or null. */
    public IPath getCommand(String tool) {
        String name = isaFamily.getBuildToolName(tool, version);
        return name != null ? location.append("bin").append(name) : null;
    }
}
