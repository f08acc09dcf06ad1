// Stand-in for CCS's project creator: validates a creation command against the device model and the installed
// compilers, then creates the Eclipse project and writes its CCS settings (see CCSProjectSettings).
package com.ti.ccstudio.project.core.services;

import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.devicemodel.ACPUProperties;
import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.internal.services.ProjectSpecParser;
import com.ti.ccstudio.project.core.internal.settings.CCSConfigurationSettings;
import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.OutputTypeReference;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.internal.templates.ProjectTemplateCollection;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.services.AServiceCallback;
import com.ti.common.project.core.templates.IProjectTemplate;
import com.ti.common.project.core.templates.ProjectTemplateReference;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.cdtvariables.CdtVariable;
import org.eclipse.cdt.managedbuilder.core.Configuration;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.core.Tool;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IPathVariableManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Element;

public class ProjectCreator {

    public static final ProjectCreator INSTANCE = new ProjectCreator();

    /** The tool kinds whose option strings a command takes, in the order of its setters. */
    static final String COMPILER = "compiler", LINKER = "linker", HEX = "hex", OBJCOPY = "objcopy", SYSCONFIG = "sysconfig";

    /** Option strings for one tool, for the configuration or for some files and folders. */
    static final class ToolOptions {
        final String kind;
        final String options;
        final boolean prepend;
        final Set<IPath> resources;
        final Set<String> configurations;

        ToolOptions(String kind, String options, boolean prepend, Set<IPath> files, Set<IPath> folders, Set<String> configurations) {
            this.kind = kind;
            this.options = options;
            this.prepend = prepend;
            this.resources = new LinkedHashSet<IPath>();
            this.resources.addAll(files != null ? files : Set.of());
            this.resources.addAll(folders != null ? folders : Set.of());
            this.configurations = configurations;
        }

        /** Applies the options to a configuration's tool; false if the configuration has no such tool. */
        boolean applyTo(Configuration configuration) {
            Tool tool = configuration.getTool(kind);
            if (tool == null) {
                return configurations != null && !configurations.contains(configuration.getName());
            }
            if (configurations == null || configurations.contains(configuration.getName())) {
                if (resources.isEmpty()) {
                    tool.applyOptions(options, prepend, null);
                }
                for (IPath resource : resources) {
                    tool.applyOptions(options, prepend, resource);
                }
            }
            return true;
        }
    }

    public static class CCSProjectCreationCommand {
        public File projectSpec;
        public String name;
        public IPath location;
        public OutputTypeReference outputType;
        public Device device;
        public ICommonTypes.Endianness endianness;
        public ICommonTypes.ToolChain toolChain;
        public Version toolVersion;
        public ICommonTypes.OutputFormat outputFormat;
        public Set<String> configurationNames;
        public String defaultConfigurationName;
        public Set<String> referencedProjectNames;
        public String artifactName;
        public String artifactExtension;
        public boolean autoGenerateMakefiles = true;
        public IPath buildLocation;
        public String buildCommand;
        public Set<String> buildCommandFlags;
        public String buildTarget;
        public String cleanTarget;
        public String templateId;
        public boolean ignoreDefaultDeviceSettings;
        public boolean ignoreDefaultCCSSettings;
        public boolean enableHexTool;
        public boolean enableObjcopyTool;
        public boolean enableSysConfigTool;

        private ProjectSpecParser.ProjectSpecDescriptor spec;
        private boolean specApplied;
        private boolean validated;
        private IProjectTemplate.FileData linkerCommandFile;
        private IProjectTemplate.FileData runtimeSupportLibrary;
        private final List<Object[]> pathVariables = new ArrayList<Object[]>();
        private final List<Object[]> buildVariables = new ArrayList<Object[]>();
        private final List<Object[]> files = new ArrayList<Object[]>();
        private final List<ToolOptions> toolOptions = new ArrayList<ToolOptions>();
        private final List<Object[]> buildOptions = new ArrayList<Object[]>();
        private final List<Object[]> buildSteps = new ArrayList<Object[]>();
        private Set<ProductReference> products = new LinkedHashSet<ProductReference>();
        private final Set<IProjectTemplate.FileData> filesToCopy = new LinkedHashSet<IProjectTemplate.FileData>();

        public CCSProjectCreationCommand(String name, Device device) {
            this.name = name;
            this.device = device;
        }

        /** A command for the first project of a .projectspec file; name and device, if given, override the spec's. */
        public CCSProjectCreationCommand(File projectSpec, String name, Device device) {
            this(name, device);
            this.projectSpec = projectSpec;
        }

        public CCSProjectCreationCommand(File projectSpec, Device device) {
            this(projectSpec, null, device);
        }

        public void setLinkerCommandFile(IProjectTemplate.FileData fileData) {
            linkerCommandFile = fileData;
        }

        public void setRuntimeSupportLibrary(IProjectTemplate.FileData fileData) {
            runtimeSupportLibrary = fileData;
        }

        public void definePathVariable(String name, String value, boolean isProjectScope) {
            pathVariables.add(new Object[] { name, value, isProjectScope });
        }

        /** Type: 1 string, 3 file, 5 dir; context: 5 workspace, 4 project, 3 configuration. */
        public void defineBuildVariable(String name, String value, int type, int contextType, Set<String> configurations) {
            buildVariables.add(new Object[] { name, value, type, contextType, configurations });
        }

        /** @deprecated the same as defineBuildVariable */
        @Deprecated
        public void defineBuildMacro(String name, String value, int type, int contextType, Set<String> configurations) {
            defineBuildVariable(name, value, type, contextType, configurations);
        }

        public void copyFile(URI location, IPath targetDirectory, Set<String> configurations) {
            files.add(new Object[] { new IProjectTemplate.FileData(location, IProjectTemplate.FileData.Action.COPY), targetDirectory, false, configurations });
        }

        public void linkFile(URI location, IPath targetDirectory, boolean createVirtualFolders, Set<String> configurations) {
            files.add(new Object[] { new IProjectTemplate.FileData(location, IProjectTemplate.FileData.Action.LINK), targetDirectory, createVirtualFolders, configurations });
        }

        public void setCompilerBuildOptions(String options, boolean prepend, Set<IPath> files, Set<IPath> folders, Set<String> configurations) {
            toolOptions.add(new ToolOptions(COMPILER, options, prepend, files, folders, configurations));
        }

        public void setLinkerBuildOptions(String options, boolean prepend, Set<IPath> files, Set<IPath> folders, Set<String> configurations) {
            toolOptions.add(new ToolOptions(LINKER, options, prepend, files, folders, configurations));
        }

        public void setHexBuildOptions(String options, boolean prepend, Set<IPath> files, Set<IPath> folders, Set<String> configurations) {
            toolOptions.add(new ToolOptions(HEX, options, prepend, files, folders, configurations));
        }

        public void setObjcopyBuildOptions(String options, boolean prepend, Set<IPath> files, Set<IPath> folders, Set<String> configurations) {
            toolOptions.add(new ToolOptions(OBJCOPY, options, prepend, files, folders, configurations));
        }

        public void setSysConfigBuildOptions(String options, boolean prepend, Set<IPath> files, Set<IPath> folders, Set<String> configurations) {
            toolOptions.add(new ToolOptions(SYSCONFIG, options, prepend, files, folders, configurations));
        }

        /** @deprecated sets the option of that id (as -ccs.listBuildOptionIDs prints it) */
        @Deprecated
        public void setBuildOption(String optionId, String value, boolean prepend, Set<String> configurations) {
            buildOptions.add(new Object[] { optionId, value, prepend, configurations });
        }

        public void setPreBuildStep(String command, Set<String> configurations) {
            buildSteps.add(new Object[] { "preBuildStep", command, configurations });
        }

        public void setPostBuildStep(String command, Set<String> configurations) {
            buildSteps.add(new Object[] { "postBuildStep", command, configurations });
        }

        public void setProducts(Set<ProductReference> products) {
            this.products = products;
        }

        /** The files the creation copied, with the project resource each became and the file it came from. */
        public Set<IProjectTemplate.FileData> getFilesToCopy() {
            return filesToCopy;
        }

        /**
         * Fills what is not given from the .projectspec and the device's defaults; reports through the callback an
         * unknown device (code 1), an endianness the device does not support (2), a compiler version that is not
         * installed (3) and an unknown template (4, with the template collection as args[0]).
         */
        public boolean validate(AServiceCallback callback) throws CoreException {
            if (projectSpec != null && !specApplied) {
                specApplied = true;
                spec = spec != null ? spec : new ProjectSpecParser(projectSpec).quickParse();
                if (spec == null) {
                    callback.handleError(NLS.bind("The project spec ''{0}'' describes no project.", projectSpec), 0);
                    return false;
                }
                name = name != null ? name : spec.get("name");
                device = device != null ? device : Device.getInstance(spec.get("device"));
                toolChain = toolChain != null ? toolChain : ICommonTypes.ToolChain.fromString(spec.get("toolChain"));
                toolVersion = toolVersion != null ? toolVersion : Version.parse(spec.get("toolVersion"));
                outputType = outputType != null ? outputType : OutputTypeReference.fromString(spec.get("outputType"));
                List<Element> configurations = spec.getElements("configuration");
                if (configurationNames == null && !configurations.isEmpty()) {
                    configurationNames = new LinkedHashSet<String>();
                    for (Element configuration : configurations) {
                        configurationNames.add(configuration.getAttribute("name"));
                        setCompilerBuildOptions(configuration.getAttribute("compilerBuildOptions"), false, null, null, Set.of(configuration.getAttribute("name")));
                        setLinkerBuildOptions(configuration.getAttribute("linkerBuildOptions"), false, null, null, Set.of(configuration.getAttribute("name")));
                    }
                }
                toolOptions.add(0, new ToolOptions(COMPILER, Objects.toString(spec.get("compilerBuildOptions"), ""), false, null, null, null));
                toolOptions.add(1, new ToolOptions(LINKER, Objects.toString(spec.get("linkerBuildOptions"), ""), false, null, null, null));
                File folder = projectSpec.getAbsoluteFile().getParentFile();
                // Of a spec's project, the stub reads only the listed attributes and the
                // configuration and file elements. CCS also applies elements such as pathVariable
                // and buildVariable, which this stub ignores.
                for (Element file : spec.getElements("file")) {
                    URI uri = new File(folder, file.getAttribute("path")).toURI();
                    IPath dir = file.hasAttribute("targetDirectory") ? new Path(file.getAttribute("targetDirectory")) : null;
                    if ("link".equals(file.getAttribute("action"))) {
                        linkFile(uri, dir, false, null);
                    } else {
                        copyFile(uri, dir, null);
                    }
                }
            }
            if (name == null) {
                callback.handleError("The project has no name.", 0);
                return false;
            }
            if (device == null) {
                callback.handleError("The device is not given or not known.", 1);
                return false;
            }
            if (endianness == null) {
                endianness = device.getDefaultEndianness();
            } else if (!device.getSupportedEndiannessTypes().contains(endianness)) {
                callback.handleError(NLS.bind("The device ''{0}'' does not support the endianness ''{1}''.", device.getId(), endianness), 2);
                return false;
            }
            CodegenToolDescriptor tool = findCodegenTool(device, toolChain, toolVersion);
            if (tool == null) {
                callback.handleError(toolVersion != null
                    ? NLS.bind("Version {0} of a compiler for ''{1}'' is not installed.", toolVersion, device.getId())
                    : NLS.bind("No {0} compiler for ''{1}'' is installed.", toolChain != null ? toolChain : device.getDefaultToolChain(), device.getId()), 3);
                return false;
            }
            toolVersion = tool.getVersion();
            toolChain = toolVersion.toolChain;
            if (outputFormat == null) {
                outputFormat = toolChain == ICommonTypes.ToolChain.TI ? device.getDefaultOutputFormat() : ICommonTypes.OutputFormat.ELF;
            }
            outputType = outputType != null ? outputType : OutputType.EXECUTABLE.createReference();
            configurationNames = configurationNames != null ? configurationNames : new LinkedHashSet<String>(Arrays.asList("Debug", "Release"));
            if (defaultConfigurationName == null || !configurationNames.contains(defaultConfigurationName)) {
                defaultConfigurationName = configurationNames.iterator().next();
            }
            ProjectTemplateCollection templates = new ProjectTemplateCollection();
            if (templateId != null && templates.getTemplate(templateId) == null) {
                callback.handleError(NLS.bind("Unknown project template ''{0}''.", templateId), 4, templates);
                return false;
            }
            return validated = true;
        }
    }

    /**
     * The installed compiler of the tool chain and version (each may be null) that supports the device: the newest,
     * of the device's default tool chain if neither is given.
     */
    static CodegenToolDescriptor findCodegenTool(Device device, ICommonTypes.ToolChain toolChain, Version toolVersion) {
        ICommonTypes.ToolChain wanted = toolChain != null ? toolChain : toolVersion != null ? toolVersion.toolChain : null;
        CodegenToolDescriptor found = null;
        for (CodegenToolDescriptor tool : CodegenToolDiscoveryManager.INSTANCE.getCodegenTools(device.getISAFamily(), false)) {
            Version version = tool.getVersion();
            if (device.isSupportedBy(version) && (wanted == null || version.toolChain == wanted)
                && (toolVersion == null || version.isEquivalentTo(toolVersion))
                && (found == null || (wanted == null && version.toolChain == device.getDefaultToolChain() && found.getVersion().toolChain != version.toolChain))) {
                found = tool;
            }
        }
        return found;
    }

    /**
     * Creates the project(s) of the command: a .projectspec's further projects too, each after event 100 with its
     * name. Validates the command first unless that was done. Returns the (first) project, or null.
     */
    public IProject createCCSProject(CCSProjectCreationCommand cmd, AServiceCallback callback) throws CoreException {
        try {
            if (!cmd.validated && !cmd.validate(callback)) {
                return null;
            }
            IProject project = create(cmd, callback);
            if (cmd.projectSpec != null) {
                List<ProjectSpecParser.ProjectSpecDescriptor> specs = new ProjectSpecParser(cmd.projectSpec).parse();
                for (ProjectSpecParser.ProjectSpecDescriptor spec : specs.subList(Math.min(1, specs.size()), specs.size())) {
                    CCSProjectCreationCommand next = new CCSProjectCreationCommand(cmd.projectSpec, null, null);
                    next.spec = spec;
                    if (next.validate(callback)) {
                        create(next, callback);
                    }
                }
            }
            return project;
        } catch (CoreException | RuntimeException x) {
            callback.handleError(x.getMessage(), -1, x);
            return null;
        }
    }

    private static IProject create(CCSProjectCreationCommand cmd, AServiceCallback callback) throws CoreException {
        callback.handleEvent(100, cmd.name);
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        IProject project = workspace.getRoot().getProject(cmd.name);
        IProjectDescription description = workspace.newProjectDescription(cmd.name);
        if (cmd.location != null && !cmd.location.equals(workspace.getRoot().getLocation().append(cmd.name))) {
            description.setLocation(cmd.location);
        }
        List<IProject> references = new ArrayList<IProject>();
        for (String reference : cmd.referencedProjectNames != null ? cmd.referencedProjectNames : Set.<String>of()) {
            references.add(workspace.getRoot().getProject(reference));
        }
        description.setReferencedProjects(references.toArray(new IProject[0]));
        project.create(description, null);
        project.open(null);
        if (cmd.projectSpec != null) {
            CCSProjectSettings.setOrigin(project, cmd.projectSpec.getAbsolutePath());
        }

        for (Object[] v : cmd.pathVariables) {
            setPathVariable((boolean) v[2] ? project.getPathVariableManager() : workspace.getPathVariableManager(), (String) v[0], (String) v[1]);
        }
        writeSettings(project, cmd, callback);
        for (Object[] f : cmd.files) {
            addFile(project, cmd, (IProjectTemplate.FileData) f[0], (IPath) f[1], (boolean) f[2], (Set<?>) f[3]);
        }
        if (cmd.templateId != null) {
            ProjectTemplateReference template = new ProjectTemplateCollection().getTemplate(cmd.templateId);
            for (Map.Entry<String, String> file : template.files.entrySet()) {
                IFile target = project.getFile(file.getKey());
                createFolders(target.getParent(), false);
                target.create(new ByteArrayInputStream(file.getValue().getBytes(StandardCharsets.UTF_8)), true, null);
            }
        }
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
        return project;
    }

    private static void writeSettings(IProject project, CCSProjectCreationCommand cmd, AServiceCallback callback) throws CoreException {
        CCSProjectSettings.put(project, "configurations", String.join(",", cmd.configurationNames));
        CCSProjectSettings.put(project, "activeConfiguration", cmd.defaultConfigurationName);
        for (Object[] v : cmd.buildVariables) {
            int context = (int) v[3];
            if (context == IBuildMacroProvider.CONTEXT_WORKSPACE) {
                CdtVariable.store(InstanceScope.INSTANCE.getNode(CCorePlugin.PLUGIN_ID), "var.", (String) v[0], (int) v[2], (String) v[1]);
            } else if (context == IBuildMacroProvider.CONTEXT_PROJECT) {
                CdtVariable.store(CCSProjectSettings.getNode(project), "var.", (String) v[0], (int) v[2], (String) v[1]);
            } else {
                for (String configuration : cmd.configurationNames) {
                    if (v[4] == null || ((Set<?>) v[4]).contains(configuration)) {
                        CdtVariable.store(CCSProjectSettings.getNode(project), configuration + ".var.", (String) v[0], (int) v[2], (String) v[1]);
                    }
                }
            }
        }
        ProjectAttributes attributes = ProjectAttributes.createPartial(cmd.endianness, cmd.toolVersion, cmd.outputFormat);
        String linkerCommandFile = copyDeviceFiles(project, cmd, attributes);
        if (cmd.linkerCommandFile != null) {
            linkerCommandFile = addFile(project, cmd, cmd.linkerCommandFile, null, false, null).getProjectRelativePath().toString();
        }
        String runtimeSupportLibrary = cmd.device.getDefaultRuntimeSupportLibrary(attributes,
            ProjectCoreUtils.supportsAutoRts(cmd.device.getISAFamily(), cmd.toolVersion));
        if (cmd.runtimeSupportLibrary != null) {
            runtimeSupportLibrary = addFile(project, cmd, cmd.runtimeSupportLibrary, null, false, null).getProjectRelativePath().toString();
        }
        Set<String> toolsWithoutOptions = new LinkedHashSet<String>();
        for (IConfiguration c : ManagedBuildManager.getManagedProject(project).getConfigurations()) {
            Configuration configuration = (Configuration) c;
            CCSConfigurationSettings settings = configuration.getSettings();
            settings.put("device", cmd.device.getId());
            settings.put("endianness", cmd.endianness.toString());
            settings.put("toolVersion", cmd.toolVersion.toString());
            settings.put("outputFormat", cmd.outputFormat.toString());
            settings.put("outputType", cmd.outputType.toString());
            settings.put("artifactName", cmd.artifactName);
            settings.put("artifactExtension", cmd.artifactExtension);
            settings.put("linkerCommandFile", linkerCommandFile);
            settings.put("runtimeSupportLibrary", runtimeSupportLibrary);
            settings.put("enabledTools", (cmd.enableHexTool ? "hex," : "") + (cmd.enableObjcopyTool ? "objcopy," : "") + (cmd.enableSysConfigTool ? "sysconfig" : ""));
            settings.put("products", cmd.products.isEmpty() ? null : join(cmd.products, ";"));
            settings.put("references", cmd.referencedProjectNames == null ? null : join(cmd.referencedProjectNames, ":,") + ':');
            settings.put("autoGenerateMakefiles", String.valueOf(cmd.autoGenerateMakefiles));
            settings.put("buildLocation", cmd.buildLocation != null ? cmd.buildLocation.toString() : null);
            settings.put("buildCommand", cmd.buildCommand);
            settings.put("buildCommandFlags", cmd.buildCommandFlags != null ? String.join(" ", cmd.buildCommandFlags) : null);
            settings.put("buildTarget", cmd.buildTarget);
            settings.put("cleanTarget", cmd.cleanTarget);
            for (Object[] step : cmd.buildSteps) {
                if (step[2] == null || ((Set<?>) step[2]).contains(configuration.getName())) {
                    settings.put((String) step[0], (String) step[1]);
                }
            }
            for (ITool tool : configuration.getTools()) {
                Tool t = (Tool) tool;
                if (!cmd.ignoreDefaultCCSSettings) {
                    t.applyDefaults();
                }
                String deviceOptions = cmd.ignoreDefaultDeviceSettings ? null : deviceOptions(cmd.device, t.getKind(), attributes, configuration.getName());
                if (deviceOptions != null && !deviceOptions.isEmpty()) {
                    t.applyOptions(deviceOptions, false, null);
                }
            }
            for (ToolOptions options : cmd.toolOptions) {
                if (!options.options.isEmpty() && !options.applyTo(configuration)) {
                    toolsWithoutOptions.add(options.kind);
                }
            }
            for (Object[] option : cmd.buildOptions) {
                if (option[3] == null || ((Set<?>) option[3]).contains(configuration.getName())) {
                    setBuildOption(configuration, (String) option[0], (String) option[1], (boolean) option[2], callback);
                }
            }
        }
        for (String kind : toolsWithoutOptions) {
            callback.handleWarning(NLS.bind("The {0} tool chain has no {1} tool; its options are ignored.", cmd.toolChain, kind), 0);
        }
    }

    private static String deviceOptions(Device device, String kind, ProjectAttributes attributes, String configuration) {
        switch (kind) {
            case COMPILER: return device.getDefaultCompilerBuildOptions(attributes, configuration);
            case LINKER: return device.getDefaultLinkerBuildOptions(attributes, configuration);
            case HEX: return device.getDefaultHexBuildOptions(attributes, configuration);
            case OBJCOPY: return device.getDefaultObjcopyBuildOptions(attributes, configuration);
            default: return null;
        }
    }

    /** Sets the option whose id ends with the id's last segment, in the tool whose kind the id names (<kind>ID). */
    private static void setBuildOption(Configuration configuration, String optionId, String value, boolean prepend, AServiceCallback callback) {
        String key = optionId.substring(optionId.lastIndexOf('.') + 1);
        for (ITool tool : configuration.getTools()) {
            Tool t = (Tool) tool;
            if (optionId.contains('.' + t.getKind() + "ID.") && t.getOption(key) != null) {
                t.addValue(t.getOption(key), null, value, prepend);
                return;
            }
        }
        callback.handleWarning(NLS.bind("Unknown build option ''{0}''.", optionId), 0);
    }

    /** Copies the files the device asks for that are installed; returns the copied linker command file, or null. */
    private static String copyDeviceFiles(IProject project, CCSProjectCreationCommand cmd, ProjectAttributes attributes) throws CoreException {
        if (cmd.ignoreDefaultDeviceSettings) {
            return null;
        }
        String linkerCommandFile = null;
        IPath include = cmd.device.getIncludeLocation(attributes);
        IPath defaultCommandFile = cmd.device.getDefaultLinkerCommandFile(attributes);
        for (ACPUProperties.FileToCopyDirective directive : cmd.device.getFilesToCopyDirective(attributes)) {
            File file = include.append(directive.path).toFile();
            if (file.isFile() && !(cmd.linkerCommandFile != null && directive.path.equals(defaultCommandFile))) {
                IResource copied = addFile(project, cmd, new IProjectTemplate.FileData(file.toURI(), IProjectTemplate.FileData.Action.COPY), null, false, null);
                linkerCommandFile = directive.path.equals(defaultCommandFile) ? copied.getProjectRelativePath().toString() : linkerCommandFile;
            }
        }
        return linkerCommandFile;
    }

    /**
     * Copies or links a file into the folder (project-relative; null: the project); with configurations, the command's
     * other configurations exclude it. A copied file joins the command's files to copy (if there is a command).
     */
    static IResource addFile(IProject project, CCSProjectCreationCommand cmd, IProjectTemplate.FileData fileData, IPath directory,
        boolean virtualFolders, Set<?> configurations) throws CoreException {
        IContainer container = directory != null && !directory.isEmpty() ? project.getFolder(directory) : project;
        createFolders(container, virtualFolders);
        IFile target = container.getFile(new Path(new Path(fileData.location.getPath()).lastSegment()));
        if (fileData.action == IProjectTemplate.FileData.Action.LINK) {
            target.createLink(fileData.location, IResource.REPLACE | IResource.ALLOW_MISSING_LOCAL, null);
        } else {
            File source = new File(fileData.location);
            try (InputStream in = new FileInputStream(source)) {
                if (target.exists()) {
                    target.setContents(in, true, false, null);
                } else {
                    target.create(in, true, null);
                }
            } catch (IOException x) {
                throw new CoreException(Status.error("Cannot copy " + source + ": " + x.getMessage(), x));
            }
            fileData.originalFile = source;
            if (cmd != null) {
                cmd.filesToCopy.add(fileData);
            }
        }
        fileData.targetResource = target;
        for (String configuration : configurations != null ? cmd.configurationNames : Set.<String>of()) {
            if (!configurations.contains(configuration)) {
                CCSConfigurationSettings settings = ((Configuration) ManagedBuildManager.getManagedProject(project).getConfiguration(configuration)).getSettings();
                String excluded = settings.get("excluded");
                settings.put("excluded", (excluded != null ? excluded + '\n' : "") + target.getProjectRelativePath());
            }
        }
        return target;
    }

    /** Defines the path variable as the folder or file the value names (relative: to the current folder). */
    static void setPathVariable(IPathVariableManager manager, String name, String value) throws CoreException {
        manager.setURIValue(name, new File(value).getAbsoluteFile().toURI());
    }

    static void createFolders(IContainer container, boolean virtual) throws CoreException {
        if (container instanceof IFolder && !container.exists()) {
            createFolders(container.getParent(), virtual);
            ((IFolder) container).create(virtual ? IResource.VIRTUAL : IResource.NONE, true, null);
        }
    }

    static String join(Iterable<?> items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Object item : items) {
            sb.append(sb.length() > 0 ? separator : "").append(item);
        }
        return sb.toString();
    }
}
