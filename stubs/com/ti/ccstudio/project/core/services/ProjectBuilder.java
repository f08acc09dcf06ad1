// Stand-in for CCS's project builder: builds a configuration by running its compiler on each buildable source and
// then its linker or archiver in <project>/<configuration>/ (or, without generated makefiles, its build command),
// printing each command and its output; the diagnostics become problem markers.
package com.ti.ccstudio.project.core.services;

import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.core.PathManager;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.core.internal.ProjectCoreMessages;
import com.ti.ccstudio.project.core.internal.settings.CCSConfigurationSettings;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.options.ToolArgumentParser;
import com.ti.common.project.core.services.AServiceCallback;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.managedbuilder.core.Configuration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.core.ManagedProject;
import org.eclipse.cdt.managedbuilder.core.Tool;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;

public class ProjectBuilder {

    public static final ProjectBuilder INSTANCE = new ProjectBuilder();

    /** A diagnostic: file:line[:column]: [fatal ]error|warning: message. */
    private static final Pattern DIAGNOSTIC = Pattern.compile("(.+?):(\\d+):(?:\\d+:)? *(?:fatal )?(error|warning): (.*)");

    public static class ProjectBuildCommand {
        final Set<IProject> projects;
        final String configurationName;
        final int buildKind;

        /** Builds the project's active configuration incrementally. */
        public ProjectBuildCommand(IProject project) {
            this(Collections.singleton(project), null, IncrementalProjectBuilder.INCREMENTAL_BUILD);
        }

        /** Builds the projects' configuration of that name (null: the active one); INCREMENTAL_BUILD, FULL_BUILD or CLEAN_BUILD. */
        public ProjectBuildCommand(Set<IProject> projects, String configurationName, int buildKind) {
            this.projects = projects;
            this.configurationName = configurationName;
            this.buildKind = buildKind;
        }
    }

    public void buildProjects(ProjectBuildCommand cmd, AServiceCallback callback) {
        for (IProject project : cmd.projects) {
            try {
                build(project, cmd, callback);
            } catch (Exception x) {
                callback.handleError(NLS.bind("Building the project ''{0}'' failed: {1}", project.getName(), x), -1, x);
            }
        }
    }

    private void build(IProject project, ProjectBuildCommand cmd, AServiceCallback callback) throws Exception {
        ManagedProject managedProject = ManagedBuildManager.getManagedProject(project);
        if (managedProject == null) {
            callback.handleWarning(NLS.bind(ProjectCoreMessages.projectBuilder_msg_badProject, project.getName()), 0);
            return;
        }
        Configuration configuration = (Configuration) (cmd.configurationName != null
            ? managedProject.getConfiguration(cmd.configurationName) : managedProject.getActiveConfiguration());
        if (configuration == null) {
            callback.handleWarning(NLS.bind("The project ''{0}'' has no configuration ''{1}''.", project.getName(), cmd.configurationName), 0);
            return;
        }
        System.out.println(NLS.bind("**** Build of configuration {0} for project {1} ****", configuration.getName(), project.getName()));
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
        project.deleteMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
        File out = CTIProjectCoreUtils.getBuildDirectory(configuration).toFile();
        try {
            if ("false".equals(configuration.getSettings().get("autoGenerateMakefiles"))) {
                make(project, configuration, out, cmd.buildKind);
                return;
            }
            if (cmd.buildKind != IncrementalProjectBuilder.INCREMENTAL_BUILD) {
                delete(out);
            }
            if (cmd.buildKind != IncrementalProjectBuilder.CLEAN_BUILD) {
                // The stub runs the compiler and then the linker or archiver itself. CCS, when it
                // generates makefiles, writes them into the build folder and runs gmake on them
                // instead.
                compileAndLink(project, configuration, out);
            }
        } finally {
            project.refreshLocal(IResource.DEPTH_INFINITE, null);
            System.out.println();
        }
    }

    /** Compiles the sources newer than their objects, then links or archives when an input is newer than the artifact. */
    private void compileAndLink(IProject project, Configuration configuration, File out) throws Exception {
        Tool compiler = configuration.getTool("compiler");
        Tool linker = configuration.getTool(configuration.isStaticLibrary() ? "archiver" : "linker");
        if (configuration.getCodegenTool() == null || compiler == null || linker == null) {
            String message = composeMissingCompilerMessage(configuration);
            System.out.println(message);
            mark(project, IMarker.SEVERITY_ERROR, -1, message);
            return;
        }
        List<IFile> sources = new ArrayList<IFile>();
        List<File> inputs = new ArrayList<File>();
        project.accept(resource -> {
            if (!CTIProjectCoreUtils.isBuildableResource(resource, configuration)) {
                return false;
            }
            if (resource.getType() == IResource.FILE && compiler.buildsFileType(resource.getFileExtension())) {
                sources.add((IFile) resource);
            } else if (resource.getType() == IResource.FILE && linker.buildsFileType(resource.getFileExtension())) {
                inputs.add(resource.getLocation().toFile());
            }
            return true;
        });
        out.mkdirs();
        runStep(configuration, configuration.getPrebuildStep(), out, project);

        boolean failed = false;
        List<File> objects = new ArrayList<File>();
        String[] implicitFlags = configuration.getSettings().getImplicitCompilerFlags().toArray(new String[0]);
        for (IFile source : sources) {
            File object = configuration.getObjectFile(source).toFile();
            objects.add(object);
            if (object.lastModified() < source.getLocation().toFile().lastModified()) {
                object.getParentFile().mkdirs();
                failed |= run(ProjectCoreUtils.getCompilerToolCommandLine(source, implicitFlags, configuration, true, true), out, source) != 0;
            }
        }

        File artifact = new File(out, configuration.getArtifactName() + '.' + configuration.getArtifactExtension());
        boolean needed = !artifact.exists();
        StringBuilder quotedInputs = new StringBuilder();
        objects.addAll(inputs);
        for (File input : objects) {
            needed |= input.lastModified() > artifact.lastModified();
            quotedInputs.append(quotedInputs.length() > 0 ? " " : "").append('"').append(input).append('"');
        }
        if (!failed && needed) {
            String line = linker.getCommandLinePattern().replace("${command}", '"' + linker.getToolCommand() + '"')
                .replace("${flags}", linker.getToolCommandFlagsString(null, null)).replace("${output}", '"' + artifact.toString() + '"')
                .replace("${inputs}", quotedInputs);
            if (run(line, out, project) == 0) {
                runStep(configuration, configuration.getPostbuildStep(), out, project);
            }
        } else if (!failed) {
            System.out.println(NLS.bind("''{0}'' is up to date.", artifact.getName()));
        }
    }

    private static String composeMissingCompilerMessage(Configuration configuration) {
        Version version = configuration.getSettings().getCodegenToolVersion();
        ISAFamily family = configuration.getISAFamily();
        String prefix = family != null ? family.getToolChainAttribute(version.toolChain, "prefix") : null;
        String message = NLS.bind("The compiler {0} of the configuration ''{1}'' is not installed", version.toDisplayString(true),
            configuration.getName());
        return prefix == null ? message + '.' : message + NLS.bind(": {0} has no folder tools/compiler/{1}_{2}.",
            new Object[] { PathManager.INSTANCE.getProductDir(), prefix, version.toDisplayString() });
    }

    /** Runs the configuration's build command with its flags and its clean and/or build target in its build location. */
    private void make(IProject project, Configuration configuration, File out, int buildKind) throws Exception {
        CCSConfigurationSettings settings = configuration.getSettings();
        String location = settings.get("buildLocation");
        IPath folder = location != null ? Path.fromOSString(configuration.expand(location)) : Path.fromOSString(out.toString());
        folder = folder.isAbsolute() ? folder : project.getLocation().append(folder);
        folder.toFile().mkdirs();
        String command = (settings.get("buildCommand") != null ? settings.get("buildCommand") : "make") + ' '
            + (settings.get("buildCommandFlags") != null ? settings.get("buildCommandFlags") : "") + ' ';
        if (buildKind != IncrementalProjectBuilder.INCREMENTAL_BUILD) {
            run(configuration.expand(command + (settings.get("cleanTarget") != null ? settings.get("cleanTarget") : "clean")),
                folder.toFile(), project);
        }
        if (buildKind != IncrementalProjectBuilder.CLEAN_BUILD) {
            run(configuration.expand(command + (settings.get("buildTarget") != null ? settings.get("buildTarget") : "all")),
                folder.toFile(), project);
        }
    }

    /** Runs a build step, if there is one, through the shell. */
    private void runStep(Configuration configuration, String step, File folder, IResource resource) throws Exception {
        if (step != null && !step.trim().isEmpty()) {
            String line = configuration.expand(step);
            run(Arrays.asList("sh", "-c", line), line, folder, resource);
        }
    }

    private int run(String line, File folder, IResource resource) throws Exception {
        return run(Arrays.asList(ToolArgumentParser.tokenizeCommandForJavaExec(line)), line, folder, resource);
    }

    /**
     * Runs the command in the folder, printing its line and its output. Diagnostics become markers on the file they
     * name (else on the resource), as does a failure that printed no error. Returns the exit code.
     */
    private int run(List<String> command, String line, File folder, IResource resource) throws Exception {
        System.out.println(line);
        Process process = new ProcessBuilder(command).directory(folder).redirectErrorStream(true).start();
        boolean marked = false;
        String last = null;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            for (String output = in.readLine(); output != null; output = in.readLine()) {
                System.out.println(output);
                last = output.trim().isEmpty() ? last : output.trim();
                Matcher m = DIAGNOSTIC.matcher(output);
                if (m.matches()) {
                    IPath path = Path.fromOSString(m.group(1));
                    IFile file = ResourcesPlugin.getWorkspace().getRoot()
                        .getFileForLocation(path.isAbsolute() ? path : Path.fromOSString(folder.getAbsolutePath()).append(path));
                    boolean error = m.group(3).equals("error");
                    mark(file != null && file.exists() ? file : resource, error ? IMarker.SEVERITY_ERROR : IMarker.SEVERITY_WARNING,
                        Integer.parseInt(m.group(2)), m.group(4));
                    marked |= error;
                }
            }
        }
        int exit = process.waitFor();
        if (exit != 0 && !marked) {
            mark(resource, IMarker.SEVERITY_ERROR, -1, NLS.bind("''{0}'' exited with code {1}", command.get(0), exit) + (last != null ? ": " + last : ""));
        }
        return exit;
    }

    private static void mark(IResource resource, int severity, int line, String message) throws CoreException {
        IMarker marker = resource.createMarker(IMarker.PROBLEM);
        marker.setAttribute(IMarker.SEVERITY, severity);
        marker.setAttribute(IMarker.MESSAGE, message);
        if (line >= 0) {
            marker.setAttribute(IMarker.LINE_NUMBER, line);
        }
    }

    private static void delete(File file) throws IOException {
        File[] children = file.listFiles();
        for (File child : children != null ? children : new File[0]) {
            delete(child);
        }
        if (file.exists() && !file.delete()) {
            throw new IOException("Cannot delete " + file);
        }
    }
}
