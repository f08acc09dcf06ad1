// Stand-in for CCS's ISA: its debug connections come from devices.xml.
package com.ti.ccstudio.devicemodel;

import com.ti.ccstudio.system.setup.SystemSetupWriter.SetupItem;

import java.util.LinkedHashSet;
import java.util.Set;

public class ISA {

    private final String name;
    final ISAFamily family;
    final Set<SetupItem> connections = new LinkedHashSet<SetupItem>();

    ISA(String name, ISAFamily family) {
        this.name = name;
        this.family = family;
    }

    public String getName() {
        return name;
    }

    /** The connections that can debug a device of this ISA. */
    public Set<SetupItem> getSupportedConnections(SetupItem deviceSetup) {
        return connections;
    }
}
