// Stand-in for CCS's ISA family: its tool chains (tool folder prefix, program names, default flags) come from devices.xml.
package com.ti.ccstudio.devicemodel;

import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.Version;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;

public class ISAFamily {

    static final Set<ISAFamily> instances = new LinkedHashSet<ISAFamily>();

    private final String id;
    private final String name;
    private final String include;
    final Map<String, Map<String, String>> toolChains = new LinkedHashMap<String, Map<String, String>>();

    ISAFamily(String id, String name, String include) {
        this.id = id;
        this.name = name;
        this.include = include;
    }

    public static Set<ISAFamily> getInstances() {
        return instances;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getBuildToolFamilyName() {
        return name;
    }

    /** The program name of the tool (cl, lnk, ar, hex, clang, gcc, ...) in the version's tool chain, or null. */
    public String getBuildToolName(String tool, Version version) {
        return getToolChainAttribute(version.toolChain, tool);
    }

    /** An attribute of the family's tool chain in devices.xml (prefix, program names, flags), or null. */
    public String getToolChainAttribute(ICommonTypes.ToolChain toolChain, String key) {
        Map<String, String> attributes = toolChains.get(String.valueOf(toolChain));
        return attributes != null ? attributes.get(key) : null;
    }

    public Set<ICommonTypes.ToolChain> getToolChains() {
        Set<ICommonTypes.ToolChain> set = new LinkedHashSet<ICommonTypes.ToolChain>();
        for (String toolChain : toolChains.keySet()) {
            set.add(ICommonTypes.ToolChain.fromString(toolChain));
        }
        return set;
    }

    /** The family's header folder in the product directory. */
    IPath getIncludeLocation() {
        return com.ti.ccstudio.core.PathManager.INSTANCE.getProductDir().append(include);
    }

    public ICommonTypes.DeviceFamily toCommonType() {
        return ICommonTypes.DeviceFamily.fromString(id);
    }

    @Override
    public String toString() {
        return name;
    }
}
