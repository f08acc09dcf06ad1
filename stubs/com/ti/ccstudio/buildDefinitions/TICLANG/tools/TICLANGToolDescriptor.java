// Stand-in for CCS's TI Clang tool descriptor.
package com.ti.ccstudio.buildDefinitions.TICLANG.tools;

import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.common.project.core.Version;

import org.eclipse.core.runtime.IPath;

public class TICLANGToolDescriptor extends CodegenToolDescriptor {

    public TICLANGToolDescriptor(ISAFamily isaFamily, Version version, IPath location) {
        super(isaFamily, version, location);
    }

    public IPath getClangCommand() {
        return getCommand("clang");
    }

    public IPath getArCommand() {
        return getCommand("ar");
    }

    public IPath getHexCommand() {
        return getCommand("hex");
    }

    public IPath getObjcopyCommand() {
        return getCommand("objcopy");
    }
}
