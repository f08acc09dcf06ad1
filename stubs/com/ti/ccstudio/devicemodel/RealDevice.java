// Stand-in for CCS's real device: a core of a debug target with a setup file.
package com.ti.ccstudio.devicemodel;

import com.ti.ccstudio.system.setup.SystemSetupReader;
import com.ti.ccstudio.system.setup.SystemSetupWriter.SetupItem;

import java.util.Map;

public class RealDevice extends Device {

    private final Target target;

    RealDevice(Map<String, String> attributes, ISA isa, Target target) {
        super(attributes, isa);
        this.target = target;
    }

    public SystemSetupReader.Cpu getDefaultCore() {
        return new SystemSetupReader.Cpu(getISA().getName());
    }

    public SetupItem getSetupItem() {
        return target.getSetupItem();
    }
}
