// Stand-in for CDT's build configuration: a view of the project's settings for one configuration; its tools are
// those of its compiler's tool chain (buildDefinitions.xml) that fit its output type.
package org.eclipse.cdt.managedbuilder.core;

import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.core.PathManager;
import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.core.internal.settings.CCSConfigurationSettings;
import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.common.core.ICommonTypes.ToolChain;
import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.cdtvariables.CdtVariable;
import org.eclipse.cdt.core.cdtvariables.ICdtVariable;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.osgi.service.prefs.BackingStoreException;

public class Configuration implements IConfiguration, IToolChain, ICConfigurationDescription {

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

    private final IProject project;
    private final String name;
    private String toolsKey;
    private Tool[] tools;

    Configuration(IProject project, String name) {
        this.project = project;
        this.name = name;
    }

    public IProject getProject() {
        return project;
    }

    public CCSConfigurationSettings getSettings() {
        return new CCSConfigurationSettings(this);
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isStaticLibrary() {
        return getSettings().getOutputType() != null && getSettings().getOutputType().type == OutputType.STATIC_LIBRARY;
    }

    @Override
    public String getArtifactName() {
        String artifactName = getSettings().get("artifactName");
        return artifactName != null ? artifactName : project.getName();
    }

    @Override
    public String getArtifactExtension() {
        String extension = getSettings().get("artifactExtension");
        if (extension != null) {
            return extension;
        }
        Tool tool = getTool(isStaticLibrary() ? "archiver" : "linker");
        return tool != null ? tool.getOutputExtension() : "out";
    }

    @Override
    public String getPrebuildStep() {
        return getSettings().get("preBuildStep");
    }

    @Override
    public String getPostbuildStep() {
        return getSettings().get("postBuildStep");
    }

    /** Not null when the resource has settings of its own in this configuration. */
    @Override
    public IResourceInfo getResourceInfo(IPath path, boolean exactPath) {
        try {
            for (String key : CCSProjectSettings.getNode(project).keys()) {
                if (key.startsWith(name + '.') && key.contains("@" + path.toString() + '.')) {
                    return new IResourceInfo() {
                    };
                }
            }
        } catch (BackingStoreException x) {
            // no settings
        }
        return null;
    }

    @Override
    public IToolChain getToolChain() {
        // The configuration serves as its own tool chain here, whereas CDT returns a separate
        // tool-chain object.
        return this;
    }

    public Device getDevice() {
        return Device.getInstance(getSettings().getDeviceId());
    }

    public ISAFamily getISAFamily() {
        return getDevice() != null ? getDevice().getISAFamily() : null;
    }

    public ToolChain getToolChainType() {
        ToolChain toolChain = getSettings().getCodegenToolVersion().toolChain;
        return toolChain != null ? toolChain : ToolChain.TI;
    }

    /** The installed compiler of the configuration's family and version, or null. */
    public CodegenToolDescriptor getCodegenTool() {
        Version version = getSettings().getCodegenToolVersion();
        return getISAFamily() != null && version != Version.ZERO ? CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(getISAFamily(), version) : null;
    }

    @Override
    public synchronized ITool[] getTools() {
        String key = getToolChainType() + "/" + isStaticLibrary() + "/" + getSettings().getDeviceId() + "/" + getSettings().getCodegenToolVersion();
        if (!key.equals(toolsKey)) {
            List<Tool> list = new ArrayList<Tool>();
            for (org.w3c.dom.Element definition : ManagedBuildManager.getToolDefinitions(getToolChainType())) {
                String kind = definition.getAttribute("kind");
                if (isStaticLibrary() ? kind.matches("compiler|archiver") : !kind.equals("archiver")) {
                    list.add(new Tool(definition, this, getISAFamily(), getSettings().getCodegenToolVersion()));
                }
            }
            tools = list.toArray(new Tool[0]);
            toolsKey = key;
        }
        return tools;
    }

    /** The configuration's tool of that kind (compiler, linker, archiver, hex, objcopy, sysconfig), or null. */
    public Tool getTool(String kind) {
        for (ITool tool : getTools()) {
            if (((Tool) tool).getKind().equals(kind)) {
                return (Tool) tool;
            }
        }
        return null;
    }

    /** Where the compiler puts the source's object: the same project-relative path in the configuration's folder. */
    public IPath getObjectFile(IFile source) {
        return CTIProjectCoreUtils.getBuildDirectory(this).append(source.getProjectRelativePath().removeFileExtension()
            .addFileExtension(getTool("compiler").getOutputExtension()));
    }

    /** The build variables of the configuration: built-in ones, then the user's for the configuration, project and workspace. */
    public Map<String, ICdtVariable> getVariables() {
        Map<String, ICdtVariable> variables = new LinkedHashMap<String, ICdtVariable>();
        String location = project.getLocation().toOSString();
        CodegenToolDescriptor codegenTool = getCodegenTool();
        variables.put("ProjName", new CdtVariable("ProjName", ICdtVariable.VALUE_TEXT, project.getName()));
        variables.put("ProjDirPath", new CdtVariable("ProjDirPath", ICdtVariable.VALUE_PATH_DIR, location));
        variables.put("PROJECT_ROOT", new CdtVariable("PROJECT_ROOT", ICdtVariable.VALUE_PATH_DIR, location));
        variables.put("ConfigName", new CdtVariable("ConfigName", ICdtVariable.VALUE_TEXT, name));
        variables.put("CG_TOOL_ROOT", new CdtVariable("CG_TOOL_ROOT", ICdtVariable.VALUE_PATH_DIR,
            codegenTool != null ? codegenTool.getLocation().toOSString() : ""));
        variables.put("CCS_INSTALL_ROOT", new CdtVariable("CCS_INSTALL_ROOT", ICdtVariable.VALUE_PATH_DIR,
            PathManager.INSTANCE.getProductDir().toOSString()));
        variables.put("WORKSPACE_LOC", new CdtVariable("WORKSPACE_LOC", ICdtVariable.VALUE_PATH_DIR,
            ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString()));
        variables.put("BuildArtifactFileName", new CdtVariable("BuildArtifactFileName", ICdtVariable.VALUE_TEXT,
            getArtifactName() + '.' + getArtifactExtension()));
        for (ICdtVariable variable : CCorePlugin.getUserVarSupplier().getWorkspaceVariablesCopy().getMacros()) {
            variables.put(variable.getName(), variable);
        }
        for (ICdtVariable variable : CCorePlugin.getUserVarSupplier().getMacros(this)) {
            variables.put(variable.getName(), variable);
        }
        return variables;
    }

    /** The string with the configuration's variables ${name} replaced; unknown ones are kept. */
    public String expand(String s) {
        Map<String, ICdtVariable> variables = getVariables();
        for (int i = 0; i < 10 && s != null && VARIABLE.matcher(s).find(); i++) {
            Matcher m = VARIABLE.matcher(s);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                ICdtVariable variable = variables.get(m.group(1));
                m.appendReplacement(sb, Matcher.quoteReplacement(variable != null ? ((CdtVariable) variable).getStringValue() : m.group()));
            }
            m.appendTail(sb);
            if (sb.toString().equals(s)) {
                break;
            }
            s = sb.toString();
        }
        return s;
    }
}
