// Stand-in for CDT's managed-build manager: the tool definitions of buildDefinitions.xml beside this class, the
// extension tools, the managed projects (CCS projects: those whose settings name configurations) and their variables.
package org.eclipse.cdt.managedbuilder.core;

import com.ti.ccstudio.devicemodel.DeviceModelLoader;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.common.core.ICommonTypes.ToolChain;
import com.ti.common.project.core.Version;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.cdt.core.cdtvariables.ICdtVariable;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.core.resources.IProject;
import org.w3c.dom.Element;

public class ManagedBuildManager {

    private static Element definitions;
    private static final Map<IProject, ManagedProject> projects = new HashMap<IProject, ManagedProject>();

    public static synchronized void loadDefinitions() throws Exception {
        if (definitions == null) {
            // Expanded at once, so that threads can read the definitions together (inspect runs the compiler in jobs).
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
            try (InputStream in = ManagedBuildManager.class.getResourceAsStream("buildDefinitions.xml")) {
                definitions = factory.newDocumentBuilder().parse(in).getDocumentElement();
            }
        }
    }

    static List<Element> getToolDefinitions(ToolChain toolChain) {
        for (Element element : DeviceModelLoader.children(definitions, "toolChain")) {
            if (element.getAttribute("name").equals(toolChain.name())) {
                return DeviceModelLoader.children(element, "tool");
            }
        }
        return new ArrayList<Element>();
    }

    /**
     * The tool of an id that ProjectCoreUtils.composeToolId made: com.ti.ccstudio.buildDefinitions.<family id>_<build
     * definition version>.<kind>ID for the TI tool chain, com.ti.ccstudio.buildDefinitions.<tool chain>.<kind>ID for
     * the others; or null.
     */
    public static ITool getExtensionTool(String id) {
        String[] parts = id.replace("com.ti.ccstudio.buildDefinitions.", "").split("\\.(?=[a-z]+ID$)");
        if (parts.length != 2) {
            return null;
        }
        int i_ = parts[0].indexOf('_');
        ISAFamily family = null;
        for (ISAFamily f : ISAFamily.getInstances()) {
            family = f.getId().equals(i_ > 0 ? parts[0].substring(0, i_) : "") ? f : family;
        }
        ToolChain toolChain = i_ > 0 ? ToolChain.TI : ToolChain.fromString(parts[0]);
        Version version = i_ > 0 ? Version.parse(parts[0].substring(i_ + 1)) : Version.ZERO.withToolChain(toolChain);
        if (toolChain == null || version == null || (i_ > 0 && family == null)) {
            return null;
        }
        for (Element definition : getToolDefinitions(toolChain)) {
            if ((definition.getAttribute("kind") + "ID").equals(parts[1])) {
                // Builds a new Tool on each call, unlike CDT, which returns the one registered
                // extension tool.
                return new Tool(definition, null, family, version.withToolChain(toolChain));
            }
        }
        return null;
    }

    /** The managed project of a CCS project, or null. */
    public static synchronized ManagedProject getManagedProject(IProject project) {
        if (!project.isAccessible() || CCSProjectSettings.get(project, "configurations") == null) {
            return null;
        }
        return projects.computeIfAbsent(project, ManagedProject::new);
    }

    /** Forgets the project's configurations, so that they are read anew from its settings. */
    public static synchronized void reset(IProject project) {
        projects.remove(project);
    }

    public static ICConfigurationDescription getDescriptionForConfiguration(IConfiguration configuration) {
        return (Configuration) configuration;
    }

    public static IBuildMacroProvider getBuildMacroProvider() {
        // Ignores contextType and includeParentContexts and returns only the configuration's own
        // variables, unlike CDT, which adds project and workspace variables when asked.
        return (contextType, contextData, includeParentContexts) ->
            ((Configuration) contextData).getVariables().values().toArray(new ICdtVariable[0]);
    }
}
