// Stand-in for CCS's project importer: adds a project folder (.project) to the workspace where it is or copied into
// it, with the projects it references (found up to three levels below the search directory, by default the folder
// holding it); an .importspec (see README) names a project folder and files to copy into it. A legacy .pjt becomes a
// project made by ProjectCreator with TI's tool chain, the .pjt's options instead of the device's defaults, and the
// generic (else first) device of the ISA family its CPUFamily names (*430*: MSP430, *C28*: C2000, *470*|*570*|*ARM*: ARM).
package com.ti.ccstudio.project.core.services;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.internal.legacy.PJTFileParser;
import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.internal.events.ProjectStateMonitor;
import com.ti.common.project.core.services.AServiceCallback;
import com.ti.common.project.core.templates.IProjectTemplate;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Imports Eclipse projects into the workspace from a project folder, an .importspec or a legacy
 * .pjt file, and reports every problem through the AServiceCallback instead of throwing.
 * importProject sets the workspace-scope path variables first. It then imports the folder through
 * importFolder, which recurses with the same command and search directory into referenced projects
 * that are not yet in the workspace. Only after the project exists does it set the project-scope
 * variables and copy the spec's files into it. importLegacyProject turns the parsed .pjt into a
 * ProjectCreator command. It resolves $(VAR) names from Proj_dir, the defined variables and
 * commonRoot, with later entries overriding earlier ones. It validates that command before it
 * removes any existing project of that name, which happens only when overwrite is set.
 */
public class ProjectImporter {

    public static final ProjectImporter INSTANCE = new ProjectImporter();

    /** A parsed .importspec: the project folder it imports and the files it copies into that project. */
    public static class ProjectImportSpec {
        public IPath projectLocation;
        public Set<IProjectTemplate.FileData> filesToCopy = new LinkedHashSet<IProjectTemplate.FileData>();
        /** The project-relative folder each file is copied to. */
        final Map<IProjectTemplate.FileData, IPath> targetDirectories = new LinkedHashMap<IProjectTemplate.FileData, IPath>();
    }

    public static class ProjectImportCommand {
        public IPath location;
        public boolean copyIntoWorkspace;
        public boolean autoImportReferencedProjects;
        public IPath referencedProjectSearchDirectory;

        private final List<Object[]> pathVariables = new ArrayList<Object[]>();
        private ProjectImportSpec importSpec;

        public ProjectImportCommand(IPath location) {
            this.location = location;
        }

        public void definePathVariable(String name, String value, boolean isProjectScope) {
            pathVariables.add(new Object[] { name, value, isProjectScope });
        }

        /** The parsed .importspec that location names; null for other locations. */
        public ProjectImportSpec getProjectImportSpec() throws CoreException {
            if (importSpec == null && "importspec".equals(location.getFileExtension())) {
                importSpec = parseImportSpec(location.toFile());
            }
            return importSpec;
        }
    }

    public static class LegacyProjectImportCommand {
        public IPath pjtFile;
        public Map<String, IPath> commonRoot;
        public boolean copyIntoWorkspace;
        public boolean createSubdirectory;
        public boolean overwrite;

        private final List<Object[]> pathVariables = new ArrayList<Object[]>();

        public LegacyProjectImportCommand(IPath pjtFile) {
            this.pjtFile = pjtFile;
        }

        public void definePathVariable(String name, String value, boolean isProjectScope) {
            pathVariables.add(new Object[] { name, value, isProjectScope });
        }
    }

    /** Imports the project folder (or the .importspec's); returns the project, or null after reporting an error. */
    public IProject importProject(ProjectImportCommand cmd, AServiceCallback callback) {
        try {
            IWorkspace workspace = ResourcesPlugin.getWorkspace();
            for (Object[] v : cmd.pathVariables) {
                if (!(boolean) v[2]) {
                    ProjectCreator.setPathVariable(workspace.getPathVariableManager(), (String) v[0], (String) v[1]);
                }
            }
            ProjectImportSpec spec = cmd.getProjectImportSpec();
            IPath folder = spec != null ? spec.projectLocation : cmd.location;
            IPath searchDirectory = cmd.referencedProjectSearchDirectory != null ? cmd.referencedProjectSearchDirectory : folder.removeLastSegments(1);
            IProject project = importFolder(folder, cmd, searchDirectory, callback);
            if (project == null) {
                return null;
            }
            for (Object[] v : cmd.pathVariables) {
                if ((boolean) v[2]) {
                    ProjectCreator.setPathVariable(project.getPathVariableManager(), (String) v[0], (String) v[1]);
                }
            }
            if (spec != null) {
                CCSProjectSettings.setOrigin(project, cmd.location.toOSString());
                for (IProjectTemplate.FileData fd : spec.filesToCopy) {
                    IPath directory = spec.targetDirectories.get(fd);
                    ProjectCreator.createFolders(directory.isEmpty() ? project : project.getFolder(directory), false);
                    IFile target = project.getFile(directory.append(new Path(fd.location.getPath()).lastSegment()));
                    fd.originalFile = new File(fd.location);
                    copy(fd.originalFile, target.getLocation().toFile());
                    fd.targetResource = target;
                }
            }
            project.refreshLocal(IResource.DEPTH_INFINITE, null);
            return project;
        } catch (CoreException | RuntimeException x) {
            callback.handleError(x.getMessage(), -1, x);
            return null;
        }
    }

    /** Adds the project folder to the workspace and, if asked, the projects it references; null after an error. */
    private static IProject importFolder(IPath folder, ProjectImportCommand cmd, IPath searchDirectory, AServiceCallback callback) throws CoreException {
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        IProjectDescription description = workspace.loadProjectDescription(folder.append(".project"));
        IProject project = workspace.getRoot().getProject(description.getName());
        if (project.exists()) {
            callback.handleError(NLS.bind("A project named ''{0}'' already exists in the workspace.", project.getName()), 0);
            return null;
        }
        if (cmd.copyIntoWorkspace && description.getLocationURI() != null) {
            File target = workspace.getRoot().getLocation().append(project.getName()).toFile();
            if (target.exists()) {
                callback.handleError(NLS.bind("The folder ''{0}'' already exists.", target), 0);
                return null;
            }
            copy(folder.toFile(), target);
            description.setLocationURI(null);
        }
        project.create(description, null);
        project.open(null);
        ProjectStateMonitor.INSTANCE.updateProjectCoreModel(project);
        CCSProjectSettings.setOrigin(project, folder.toOSString());
        if (cmd.autoImportReferencedProjects) {
            for (IProject referenced : description.getReferencedProjects()) {
                if (referenced.exists()) {
                    continue;
                }
                IPath found = findProjectFolder(searchDirectory, referenced.getName());
                if (found == null) {
                    callback.handleWarning(NLS.bind("The referenced project ''{0}'' is not in ''{1}''.", referenced.getName(), searchDirectory), 0);
                } else {
                    importFolder(found, cmd, searchDirectory, callback);
                }
            }
        }
        return project;
    }

    /** Copies the file, or the folder with all it holds. */
    private static void copy(File from, File to) throws CoreException {
        try (Stream<java.nio.file.Path> files = Files.walk(from.toPath())) {
            for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) files::iterator) {
                Files.copy(file, to.toPath().resolve(from.toPath().relativize(file)), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException x) {
            throw new CoreException(Status.error("Cannot copy " + from + ": " + x, x));
        }
    }

    /** The folder below the directory that holds the .project of the project of that name, or null. */
    private static IPath findProjectFolder(IPath directory, String name) throws CoreException {
        try (Stream<java.nio.file.Path> files = Files.walk(directory.toFile().toPath(), 3)) {
            for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) files::iterator) {
                IPath path = Path.fromOSString(file.toString());
                if (".project".equals(path.lastSegment())
                    && name.equals(ResourcesPlugin.getWorkspace().loadProjectDescription(path).getName())) {
                    return path.removeLastSegments(1);
                }
            }
            return null;
        } catch (IOException x) {
            return null;
        }
    }

    /** Reads <importSpec project=".."><file path=".." targetDirectory=".."/></importSpec>, relative to its folder. */
    static ProjectImportSpec parseImportSpec(File file) throws CoreException {
        ProjectImportSpec spec = new ProjectImportSpec();
        IPath folder = Path.fromOSString(file.getAbsoluteFile().getParent());
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
            spec.projectLocation = absolute(folder, root.getAttribute("project"));
            NodeList files = root.getElementsByTagName("file");
            for (int i = 0; i < files.getLength(); i++) {
                Element element = (Element) files.item(i);
                IProjectTemplate.FileData fd = new IProjectTemplate.FileData(absolute(folder, element.getAttribute("path")).toFile().toURI(),
                    IProjectTemplate.FileData.Action.COPY);
                spec.filesToCopy.add(fd);
                spec.targetDirectories.put(fd, new Path(element.getAttribute("targetDirectory")));
            }
        } catch (Exception x) {
            throw new CoreException(Status.error("Cannot read the import spec " + file + ": " + x.getMessage(), x));
        }
        return spec;
    }

    /** Creates the CCS project that the .pjt file describes; reports problems through the callback. */
    public void importLegacyProject(LegacyProjectImportCommand cmd, AServiceCallback callback) {
        try {
            File pjtFile = cmd.pjtFile.toFile();
            PJTFileParser pjt = PJTFileParser.parse(pjtFile);
            IPath pjtFolder = cmd.pjtFile.removeLastSegments(1);
            Map<String, IPath> variables = new LinkedHashMap<String, IPath>();
            variables.put("Proj_dir", pjtFolder);
            for (Object[] v : cmd.pathVariables) {
                variables.put((String) v[0], Path.fromOSString((String) v[1]));
            }
            if (cmd.commonRoot != null) {
                variables.putAll(cmd.commonRoot);
            }
            Device device = deviceOf(pjt.getCPUFamily());
            if (device == null) {
                callback.handleError(NLS.bind("No device of the CPU family ''{0}'' is known.", pjt.getCPUFamily()), 1);
                return;
            }

            String name = pjt.getProjectName();
            IProject existing = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
            if (existing.exists() && !cmd.overwrite) {
                callback.handleError(NLS.bind("A project named ''{0}'' already exists in the workspace.", name), 0);
                return;
            }
            ProjectCreator.CCSProjectCreationCommand create = new ProjectCreator.CCSProjectCreationCommand(name, device);
            create.toolChain = ICommonTypes.ToolChain.TI;
            create.ignoreDefaultDeviceSettings = true;
            create.outputType = (pjt.isLibrary() ? OutputType.STATIC_LIBRARY : OutputType.EXECUTABLE).createReference();
            create.configurationNames = pjt.getConfigurations().isEmpty() ? null : new LinkedHashSet<String>(pjt.getConfigurations());
            IPath location = cmd.copyIntoWorkspace ? null : cmd.createSubdirectory ? pjtFolder.append(name) : pjtFolder;
            create.location = location;
            for (Object[] v : cmd.pathVariables) {
                create.definePathVariable((String) v[0], (String) v[1], (boolean) v[2]);
            }
            for (String source : pjt.getSources()) {
                IPath path = absolute(pjtFolder, resolve(source, variables, callback));
                IPath directory = pjtFolder.isPrefixOf(path) ? path.removeFirstSegments(pjtFolder.segmentCount()).removeLastSegments(1) : null;
                if (cmd.copyIntoWorkspace) {
                    create.copyFile(path.toFile().toURI(), directory, null);
                } else if (!location.isPrefixOf(path)) {
                    create.linkFile(path.toFile().toURI(), directory, true, null);
                }
            }
            for (String configuration : pjt.getConfigurations()) {
                Set<String> configurations = Set.of(configuration);
                create.setCompilerBuildOptions(resolve(pjt.getOptions("Compiler", configuration), variables, callback), false, null, null, configurations);
                create.setLinkerBuildOptions(resolve(pjt.getOptions("Linker", configuration), variables, callback), false, null, null, configurations);
            }
            if (callback.hasErrors() || !create.validate(callback)) {
                return;
            }
            if (existing.exists()) {
                IPath old = existing.getLocation();
                existing.delete(IResource.NEVER_DELETE_PROJECT_CONTENT | IResource.FORCE, null);
                ProjectStateMonitor.INSTANCE.updateProjectCoreModel(existing);
                old.append(".project").toFile().delete();
                old.append(".settings").append(CCSProjectSettings.NODE + ".prefs").toFile().delete();
            }
            IProject project = ProjectCreator.INSTANCE.createCCSProject(create, callback);
            if (project != null) {
                CCSProjectSettings.setOrigin(project, pjtFile.getAbsolutePath());
            }
        } catch (CoreException | RuntimeException x) {
            callback.handleError(x.getMessage(), -1, x);
        }
    }

    /** The device for a .pjt's CPU family (see the header), or null. */
    private static Device deviceOf(String cpuFamily) {
        String family = cpuFamily.toUpperCase();
        family = family.contains("430") ? "MSP430" : family.contains("C28") ? "C2000" : family.matches(".*(470|570|ARM).*") ? "ARM" : family;
        Device found = null;
        for (Device device : Device.getInstances()) {
            if (device.getISAFamily().getId().equals(family)
                && (found == null || device.getId().startsWith("Generic") && !found.getId().startsWith("Generic"))) {
                found = device;
            }
        }
        return found;
    }

    /** The text with each $(VAR) replaced by its folder and backslashes (but those before a quote) by slashes. */
    private static String resolve(String text, Map<String, IPath> variables, AServiceCallback callback) {
        Matcher m = Pattern.compile("\\$\\((\\w+)\\)").matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            IPath value = variables.get(m.group(1));
            if (value == null) {
                callback.handleError(NLS.bind("The variable ''{0}'' of the .pjt file is not defined; define it with -ccs.commonRoot.", m.group(1)), 0);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value.toString() : m.group()));
        }
        return m.appendTail(sb).toString().replaceAll("\\\\(?!\")", "/");
    }

    /** The path, relative to the folder unless it is absolute. */
    private static IPath absolute(IPath folder, String path) {
        IPath p = Path.fromOSString(path);
        return p.isAbsolute() ? p : folder.append(p);
    }
}
