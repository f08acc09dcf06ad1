// Stand-in for CCS's device: id, name, ISA, variant, endianness and defaults come from devices.xml; the default
// build flags are those of the family's tool chain with ${DEVICE} (the id's last part) and ${device} (lower case).
package com.ti.ccstudio.devicemodel;

import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.initializer.ProjectAttributes;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class Device {

    static final Map<String, Device> instances = new LinkedHashMap<String, Device>();

    private final Map<String, String> attributes;
    private final ISA isa;

    Device(Map<String, String> attributes, ISA isa) {
        this.attributes = attributes;
        this.isa = isa;
    }

    public static Device getInstance(String id) {
        return id != null ? instances.get(id) : null;
    }

    public static Set<Device> getInstances() {
        return new LinkedHashSet<Device>(instances.values());
    }

    public static Set<Device> getInstances(ISAFamily family) {
        Set<Device> devices = new LinkedHashSet<Device>();
        for (Device device : instances.values()) {
            if (device.getISAFamily() == family) {
                devices.add(device);
            }
        }
        return devices;
    }

    public String getId() {
        return attributes.get("id");
    }

    public String getName() {
        return attributes.getOrDefault("name", getId());
    }

    public ISA getISA() {
        return isa;
    }

    public ISAFamily getISAFamily() {
        return isa.family;
    }

    public boolean isReal() {
        return this instanceof RealDevice;
    }

    public ICommonTypes.DeviceVariant toCommonType() {
        return ICommonTypes.DeviceVariant.fromString(attributes.get("variant"));
    }

    public Set<ICommonTypes.Endianness> getSupportedEndiannessTypes() {
        Set<ICommonTypes.Endianness> set = new LinkedHashSet<ICommonTypes.Endianness>();
        for (String endianness : attributes.getOrDefault("endianness", "little").split(",")) {
            set.add(ICommonTypes.Endianness.fromString(endianness.trim()));
        }
        return set;
    }

    public ICommonTypes.Endianness getDefaultEndianness() {
        return getSupportedEndiannessTypes().iterator().next();
    }

    public ICommonTypes.ToolChain getDefaultToolChain() {
        return ICommonTypes.ToolChain.fromString(attributes.get("toolChain"));
    }

    public ICommonTypes.OutputFormat getDefaultOutputFormat() {
        return ICommonTypes.OutputFormat.fromString(attributes.getOrDefault("format", "ELF"));
    }

    /** Whether a compiler of that version's tool chain can build for this device. */
    public boolean isSupportedBy(Version toolVersion) {
        String toolChains = attributes.get("toolChains");
        return getISAFamily().getToolChainAttribute(toolVersion.toolChain, "prefix") != null
            && (toolChains == null || Arrays.asList(toolChains.split(",")).contains(String.valueOf(toolVersion.toolChain)));
    }

    public String getDefaultCompilerBuildOptions(ProjectAttributes context, String configuration) {
        return getDefaultBuildOptions(context, "compiler", configuration);
    }

    public String getDefaultLinkerBuildOptions(ProjectAttributes context, String configuration) {
        return getDefaultBuildOptions(context, "linker", configuration);
    }

    public String getDefaultHexBuildOptions(ProjectAttributes context, String configuration) {
        return getDefaultBuildOptions(context, "hex", configuration);
    }

    public String getDefaultObjcopyBuildOptions(ProjectAttributes context, String configuration) {
        return getDefaultBuildOptions(context, "objcopy", configuration);
    }

    public String getDefaultOptiShareBuildOptions(ProjectAttributes context, String configuration) {
        return getDefaultBuildOptions(context, "optiShare", configuration);
    }

    /** The flags of the family's tool chain for the tool, for a Release configuration or else for Debug. */
    private String getDefaultBuildOptions(ProjectAttributes context, String tool, String configuration) {
        String key = tool + (configuration.contains("Release") ? ".Release" : ".Debug");
        String options = getISAFamily().getToolChainAttribute(context.toolVersion.toolChain, key);
        if (options == null) {
            return "";
        }
        String shortId = Path.fromPortableString(getId().replace('.', '/')).lastSegment();
        return options.replace("${DEVICE}", shortId).replace("${device}", shortId.toLowerCase());
    }

    public IPath getIncludeLocation(ProjectAttributes context) {
        return getISAFamily().getIncludeLocation();
    }

    public IPath getDefaultLinkerCommandFile(ProjectAttributes context) {
        String cmd = attributes.get("cmd");
        return cmd != null ? new Path(cmd) : null;
    }

    public IPath getLinkerCommandFileLocation(ProjectAttributes context, CodegenToolDescriptor tool) {
        return getIncludeLocation(context);
    }

    public String getDefaultRuntimeSupportLibrary(ProjectAttributes context, boolean autoRts) {
        return autoRts ? "libc.a" : getISAFamily().getToolChainAttribute(context.toolVersion.toolChain, "rts");
    }

    public Set<ACPUProperties.FileToCopyDirective> getFilesToCopyDirective(ProjectAttributes context) {
        Set<ACPUProperties.FileToCopyDirective> set = new LinkedHashSet<ACPUProperties.FileToCopyDirective>();
        for (String file : attributes.getOrDefault("copy", "").split(",")) {
            if (!file.trim().isEmpty()) {
                set.add(new ACPUProperties.FileToCopyDirective(new Path(file.trim())));
            }
        }
        return set;
    }

    @Override
    public String toString() {
        return getId();
    }
}
