// Stand-in for CCS's compiler discovery: each folder tools/compiler/<prefix>_<version> of the product directory
// is a compiler; the prefix names the ISA family and tool chain (devices.xml).
package com.ti.ccstudio.project.core.internal.tools;

import com.ti.ccstudio.buildDefinitions.GNU.tools.GNUToolDescriptor;
import com.ti.ccstudio.buildDefinitions.TICLANG.tools.TICLANGToolDescriptor;
import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.core.PathManager;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.common.core.ICommonTypes.ToolChain;
import com.ti.common.project.core.Version;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.Path;

public class CodegenToolDiscoveryManager {

    public static final CodegenToolDiscoveryManager INSTANCE = new CodegenToolDiscoveryManager();

    /** The family's compilers, per tool chain, newest first. */
    public Set<CodegenToolDescriptor> getCodegenTools(ISAFamily isaFamily, boolean refresh) {
        // Compilers are searched for only under the product's tools/compiler folder. CCS also
        // searches the compiler discovery paths set in its preferences.
        File[] folders = PathManager.INSTANCE.getProductDir().append("tools/compiler").toFile().listFiles(File::isDirectory);
        List<CodegenToolDescriptor> tools = new ArrayList<CodegenToolDescriptor>();
        for (ToolChain toolChain : isaFamily.getToolChains()) {
            String prefix = isaFamily.getToolChainAttribute(toolChain, "prefix") + "_";
            for (File folder : folders != null ? folders : new File[0]) {
                Version version = Version.parse(folder.getName().startsWith(prefix) ? folder.getName().substring(prefix.length()) : null);
                if (version != null) {
                    tools.add(create(isaFamily, version.withToolChain(toolChain), Path.fromOSString(folder.getAbsolutePath())));
                }
            }
        }
        tools.sort((a, b) -> a.getVersion().toolChain != b.getVersion().toolChain
            ? a.getVersion().toolChain.compareTo(b.getVersion().toolChain) : b.getVersion().compareTo(a.getVersion()));
        return new LinkedHashSet<CodegenToolDescriptor>(tools);
    }

    private static CodegenToolDescriptor create(ISAFamily isaFamily, Version version, org.eclipse.core.runtime.IPath location) {
        switch (version.toolChain) {
            case TICLANG: return new TICLANGToolDescriptor(isaFamily, version, location);
            case GNU: return new GNUToolDescriptor(isaFamily, version, location);
            default: return new CodegenToolDescriptor(isaFamily, version, location);
        }
    }

    public Set<Version> getCodegenToolVersions(ISAFamily isaFamily) {
        Set<Version> versions = new LinkedHashSet<Version>();
        for (CodegenToolDescriptor tool : getCodegenTools(isaFamily, false)) {
            versions.add(tool.getVersion());
        }
        return versions;
    }

    /** The installed compiler of that version (of its tool chain, TI if it names none), or null. */
    public CodegenToolDescriptor getCodegenTool(ISAFamily isaFamily, Version version) {
        for (CodegenToolDescriptor tool : getCodegenTools(isaFamily, false)) {
            if (tool.getVersion().isEquivalentTo(version)
                && tool.getVersion().toolChain == (version.toolChain != null ? version.toolChain : ToolChain.TI)) {
                return tool;
            }
        }
        return null;
    }

    /** The version of the build definitions (tools and options) for that compiler: its major and minor version. */
    public Version getBuildDefinitionVersion(ISAFamily isaFamily, Version version) {
        String[] numbers = version.toDisplayString(false).split("\\.");
        return Version.parse(numbers[0] + (numbers.length > 1 ? "." + numbers[1] : ""));
    }
}
