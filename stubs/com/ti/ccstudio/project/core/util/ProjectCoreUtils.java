// Stand-in for CCS's project core utilities, over the device model, the compiler discovery and the managed-build
// stand-ins.
package com.ti.ccstudio.project.core.util;

import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.options.ToolArgumentParser;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.Configuration;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.core.Tool;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

public class ProjectCoreUtils {

    private static final String TOOL_ID_PREFIX = "com.ti.ccstudio.buildDefinitions.";

    public static boolean isCCSProject(IProject project) {
        return ManagedBuildManager.getManagedProject(project) != null;
    }

    /** The id of a tool (compilerID, linkerID, archiverID) of a tool chain other than TI. */
    public static String composeToolId(String toolChainId, String toolKindId) {
        return TOOL_ID_PREFIX + toolChainId + '.' + toolKindId;
    }

    /** The id of a tool (compilerID, linkerID, archiverID) of the TI tool chain of a family. */
    public static String composeToolId(String isaFamilyId, Version buildDefinitionVersion, String toolKindId) {
        return TOOL_ID_PREFIX + isaFamilyId + '_' + buildDefinitionVersion.toDisplayString(false) + '.' + toolKindId;
    }

    /** The project's problem markers of that severity. */
    public static List<IMarker> findProblemMarkers(IProject project, int severity) throws CoreException {
        List<IMarker> markers = new ArrayList<IMarker>();
        for (IMarker marker : project.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE)) {
            if (marker.getAttribute(IMarker.SEVERITY, -1) == severity) {
                markers.add(marker);
            }
        }
        return markers;
    }

    public static ISAFamily getISAFamily(IProject project) {
        IConfiguration configuration = CTIProjectCoreUtils.getActiveBuildConfiguration(project);
        return configuration != null ? ((Configuration) configuration).getISAFamily() : null;
    }

    /** The compiler version the configuration names. */
    public static Version getCodegenVersion(IConfiguration configuration, boolean effective) {
        return getCodegenVersion(configuration, effective, false);
    }

    /**
     * With effective, the version that builds: the one named if it is installed, else the newest installed one of
     * its tool chain (if there is one and closest allows it).
     */
    public static Version getCodegenVersion(IConfiguration configuration, boolean effective, boolean closest) {
        Configuration c = (Configuration) configuration;
        Version specified = c.getSettings().getCodegenToolVersion();
        CodegenToolDescriptor tool = c.getCodegenTool();
        if (!effective || tool != null || c.getISAFamily() == null) {
            return tool != null ? tool.getVersion() : specified;
        }
        for (Version version : CodegenToolDiscoveryManager.INSTANCE.getCodegenToolVersions(c.getISAFamily())) {
            if (closest && version.toolChain == c.getToolChainType()) {
                return version;
            }
        }
        return specified;
    }

    public static boolean supportsAutoRts(ISAFamily isaFamily, Version version) {
        return "true".equals(isaFamily.getToolChainAttribute(version.toolChain, "autoRts"));
    }

    /** Whether there are build definitions (tools and options) for the family's compilers of that tool chain. */
    public static boolean supportsBuildSettings(ISAFamily isaFamily, Version version, IConfiguration configuration) {
        return isaFamily.getToolChainAttribute(version.toolChain, "prefix") != null;
    }

    public static boolean isUsingTIToolChain(IConfiguration configuration) {
        return ((Configuration) configuration).getToolChainType() == ICommonTypes.ToolChain.TI;
    }

    public static IOption getLibraryOption(ITool tool) {
        return ((Tool) tool).getOption("LIBRARY");
    }

    public static IOption getSearchPathOption(ITool tool) {
        return ((Tool) tool).getOption("SEARCH_PATH");
    }

    /** Where a debugger finds sources: the configuration's products and the compiler's library sources. */
    public static Set<IPath> getSourceLookupPath(IConfiguration configuration) {
        Configuration c = (Configuration) configuration;
        Set<IPath> paths = new LinkedHashSet<IPath>(c.getSettings().getProductSourceLookupPath());
        if (c.getCodegenTool() != null && c.getCodegenTool().getLocation().append("lib/src").toFile().isDirectory()) {
            paths.add(c.getCodegenTool().getLocation().append("lib/src"));
        }
        return paths;
    }

    /**
     * The command line that compiles the source in the configuration, with the extra flags after the tool's flags;
     * with expand, variables are expanded; without withOutput, it names no object file. Null without a compiler.
     */
    public static String getCompilerToolCommandLine(IFile source, String[] extraFlags, IConfiguration configuration,
        boolean expand, boolean withOutput) {
        Tool compiler = ((Configuration) configuration).getTool("compiler");
        if (compiler == null) {
            return null;
        }
        IPath object = ((Configuration) configuration).getObjectFile(source);
        List<String> tokens = new ArrayList<String>(Arrays.asList(ToolArgumentParser.tokenize(compiler.getCommandLinePattern())));
        int i = tokens.indexOf("${output}") >= 0 ? tokens.indexOf("${output}") : tokens.indexOf("--output_file=${output}");
        if (!withOutput && i >= 0) {
            tokens.remove(i);
            if (i > 0 && tokens.get(i - 1).equals("-o")) {
                tokens.remove(i - 1);
            }
        }
        String flags = compiler.getToolCommandFlagsString(source.getProjectRelativePath(), null) + ' ' + String.join(" ", extraFlags);
        flags = flags.trim() + ' ' + compiler.getInputFlags(source.getFileExtension());
        String line = String.join(" ", tokens).replace("${command}", quote(compiler.getToolCommand())).replace("${flags}", flags.trim())
            .replace("${output}", quote(object.toOSString())).replace("${inputs}", quote(source.getLocation().toOSString()));
        return expand ? ((Configuration) configuration).expand(line) : line;
    }

    private static String quote(String s) {
        return '"' + s + '"';
    }
}
