// Stand-in for CCS's project modifier: changes the settings of a CCS project's configurations (all, or one) that
// createProject writes; what a command leaves null stays as it is.
package com.ti.ccstudio.project.core.services;

import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.internal.settings.CCSConfigurationSettings;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.services.AServiceCallback;
import com.ti.common.project.core.templates.IProjectTemplate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.Configuration;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.osgi.util.NLS;

public class ProjectModifier {

    public static final ProjectModifier INSTANCE = new ProjectModifier();

    public static class CCSProjectModificationCommand {
        public String deviceId;
        public Device device;
        public ICommonTypes.Endianness endianness;
        public ICommonTypes.ToolChain toolChain;
        public Version toolVersion;
        public ICommonTypes.OutputFormat outputFormat;

        private final IProject project;
        private final IConfiguration configuration;
        private IProjectTemplate.FileData linkerCommandFile;
        private IProjectTemplate.FileData runtimeSupportLibrary;
        private final List<ProjectCreator.ToolOptions> toolOptions = new ArrayList<ProjectCreator.ToolOptions>();
        private Set<ProductReference> products;

        /** A command that modifies every configuration of the project. */
        public CCSProjectModificationCommand(IProject project) {
            this.project = project;
            this.configuration = null;
        }

        /** A command that modifies only this configuration. */
        public CCSProjectModificationCommand(IConfiguration configuration) {
            this.project = ((Configuration) configuration).getProject();
            this.configuration = configuration;
        }

        private List<IConfiguration> getConfigurations() {
            return configuration != null ? Arrays.asList(configuration)
                : Arrays.asList(ManagedBuildManager.getManagedProject(project).getConfigurations());
        }

        public void setLinkerCommandFile(IProjectTemplate.FileData fileData) {
            linkerCommandFile = fileData;
        }

        public void setRuntimeSupportLibrary(IProjectTemplate.FileData fileData) {
            runtimeSupportLibrary = fileData;
        }

        public void setCompilerBuildOptions(String options, boolean prepend, Set<IPath> files, Set<IPath> folders, Set<String> configurations) {
            toolOptions.add(new ProjectCreator.ToolOptions(ProjectCreator.COMPILER, options, prepend, files, folders, configurations));
        }

        public void setLinkerBuildOptions(String options, boolean prepend, Set<IPath> files, Set<IPath> folders, Set<String> configurations) {
            toolOptions.add(new ProjectCreator.ToolOptions(ProjectCreator.LINKER, options, prepend, files, folders, configurations));
        }

        public void setHexBuildOptions(String options, boolean prepend, Set<IPath> files, Set<IPath> folders, Set<String> configurations) {
            toolOptions.add(new ProjectCreator.ToolOptions(ProjectCreator.HEX, options, prepend, files, folders, configurations));
        }

        public void setObjcopyBuildOptions(String options, boolean prepend, Set<IPath> files, Set<IPath> folders, Set<String> configurations) {
            toolOptions.add(new ProjectCreator.ToolOptions(ProjectCreator.OBJCOPY, options, prepend, files, folders, configurations));
        }

        public void setSysConfigBuildOptions(String options, boolean prepend, Set<IPath> files, Set<IPath> folders, Set<String> configurations) {
            toolOptions.add(new ProjectCreator.ToolOptions(ProjectCreator.SYSCONFIG, options, prepend, files, folders, configurations));
        }

        public void setProducts(Set<ProductReference> products) {
            this.products = products;
        }

        /**
         * Reports through the callback an unknown device (code 1), an endianness the device does not support (2) and a
         * compiler that is not installed (3): the one given, else createProject's for a given device that the (first)
         * configuration's compiler (of its device's family) does not support. The device is the given one, else the
         * (first) configuration's.
         */
        public boolean validate(AServiceCallback callback) {
            if (deviceId != null && device == null) {
                callback.handleError(NLS.bind("Unknown device ''{0}''.", deviceId), 1);
                return false;
            }
            Configuration first = (Configuration) getConfigurations().get(0);
            if (device == null) {
                device = first.getDevice();
            }
            if (endianness != null && !device.getSupportedEndiannessTypes().contains(endianness)) {
                callback.handleError(NLS.bind("The device ''{0}'' does not support the endianness ''{1}''.", device.getId(), endianness), 2);
                return false;
            }
            if (toolChain != null || toolVersion != null || deviceId != null && (first.getISAFamily() != device.getISAFamily()
                || !device.isSupportedBy(first.getSettings().getCodegenToolVersion()))) {
                CodegenToolDescriptor tool = ProjectCreator.findCodegenTool(device, toolChain, toolVersion);
                if (tool == null) {
                    callback.handleError(NLS.bind("No compiler {0}for ''{1}'' is installed.",
                        (toolChain != null ? toolChain + " " : "") + (toolVersion != null ? toolVersion + " " : ""), device.getId()), 3);
                    return false;
                }
                toolVersion = tool.getVersion();
            }
            return true;
        }
    }

    public void modifyCCSProject(CCSProjectModificationCommand cmd, AServiceCallback callback) throws CoreException {
        try {
            String linkerCommandFile = cmd.linkerCommandFile == null ? null
                : ProjectCreator.addFile(cmd.project, null, cmd.linkerCommandFile, null, false, null).getProjectRelativePath().toString();
            String runtimeSupportLibrary = cmd.runtimeSupportLibrary == null ? null
                : ProjectCreator.addFile(cmd.project, null, cmd.runtimeSupportLibrary, null, false, null).getProjectRelativePath().toString();
            for (IConfiguration c : cmd.getConfigurations()) {
                CCSConfigurationSettings settings = ((Configuration) c).getSettings();
                put(settings, "device", cmd.deviceId != null ? cmd.device.getId() : null);
                put(settings, "endianness", cmd.endianness);
                put(settings, "toolVersion", cmd.toolVersion);
                put(settings, "outputFormat", cmd.outputFormat);
                put(settings, "linkerCommandFile", linkerCommandFile);
                put(settings, "runtimeSupportLibrary", runtimeSupportLibrary);
                if (cmd.products != null) {
                    settings.put("products", cmd.products.isEmpty() ? null : ProjectCreator.join(cmd.products, ";"));
                }
                for (ProjectCreator.ToolOptions options : cmd.toolOptions) {
                    if (!options.applyTo((Configuration) c)) {
                        callback.handleWarning(NLS.bind("The configuration ''{0}'' has no {1} tool; its options are ignored.", c.getName(), options.kind), 0);
                    }
                }
            }
        } catch (CoreException | RuntimeException x) {
            callback.handleError(x.getMessage(), -1, x);
        }
    }

    private static void put(CCSConfigurationSettings settings, String key, Object value) {
        if (value != null) {
            settings.put(key, value.toString());
        }
    }
}
