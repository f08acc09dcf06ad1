// Stand-in for CCS's debug target: a setup file (none for generic devices) and its cores, from devices.xml.
package com.ti.ccstudio.devicemodel;

import com.ti.ccstudio.system.setup.SystemSetupWriter.SetupItem;

import java.util.LinkedHashSet;
import java.util.Set;

public class Target {

    static final Set<Target> instances = new LinkedHashSet<Target>();

    private final String name;
    private final SetupItem setupItem;
    final Set<Device> devices = new LinkedHashSet<Device>();

    Target(String name, SetupItem setupItem) {
        this.name = name;
        this.setupItem = setupItem;
    }

    public static Set<Target> getInstances() {
        return instances;
    }

    public String getName() {
        return name;
    }

    public Set<Device> getDevices() {
        return devices;
    }

    public SetupItem getSetupItem() {
        return setupItem;
    }

    public boolean isReal() {
        return setupItem != null;
    }
}
