package com.ti.ccstudio.apps.internal.project;

import com.ti.ccstudio.apps.internal.BaseHeadlessApp;
import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.internal.services.ProjectSpecParser;
import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.ccstudio.project.core.services.ProjectBuilder;
import com.ti.ccstudio.project.core.services.ProjectCreator;
import com.ti.ccstudio.project.core.services.ProjectImporter;
import com.ti.common.project.core.internal.events.ProjectStateMonitor;
import com.ti.common.project.core.templates.IProjectTemplate;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;

/**
 * Project Import application
 */
public class ProjectImportApp extends BaseHeadlessApp
{
	// --- APPLICATION ID ---
	
	/** {@value} */
	public static final String APP_ID = "com.ti.ccstudio.apps.importProject"; //$NON-NLS-1$
	
	
	// --- CONSTANTS ---
	
	/** Name of file to be created when the <code>{@value #ARG__CAPTURE_COPIED_FILE_ORIGINS}</code> flag is set. */
	public static final String FILENAME__COPIED_FILE_ORIGINS = "copiedFileOrigins.txt";        //$NON-NLS-1$
	
	/** Name of file to be created when the <code>{@value #ARG__CAPTURE_PROJECTSPEC_APPLICABILITY}</code> flag is set. */
	public static final String FILENAME__PROJECTSPEC_APPLICABILITY = "projectSpecApplicability.txt";  //$NON-NLS-1$
	
	
	
	// --- PUBLIC CONSTANTS ---
	
	// Shared
	/** <code>-ccs.location</code>                - location of project to import */
	public static final String ARG__LOCATION = "-ccs.location"; //$NON-NLS-1$
	/** <code>-ccs.device</code>                  - device to use when importing from a PROJECTSPEC */
	public static final String ARG__DEVICE = "-ccs.device"; //$NON-NLS-1$
	/** <code>-ccs.definePathVariable</code>      - define a path variable */
	public static final String ARG__DEFINE_PATH_VARIABLE = "-ccs.definePathVariable"; //$NON-NLS-1$
	/** <code>-ccs.copyIntoWorkspace</code>       - copy the project into the workspace during the import */
	public static final String ARG__COPY_INTO_WORKSPACE = "-ccs.copyIntoWorkspace"; //$NON-NLS-1$
	/** <code>-ccs.overwrite</code>               - purge project if it already exists in the workspace */
	public static final String ARG__OVERWRITE = "-ccs.overwrite"; //$NON-NLS-1$
	/** <code>-ccs.renameTo</code>                - rename the project */
	public static final String ARG__RENAME_TO = "-ccs.renameTo"; //$NON-NLS-1$
	/** <code>-ccs.autoBuild</code>               - build the imported project */
	public static final String ARG__AUTO_BUILD = "-ccs.autoBuild"; //$NON-NLS-1$
	
	// Specific
	/** <code>-ccs.autoImportReferencedProjects</code>    - import projects referenced by the directly-imported project */
	public static final String ARG__AUTO_IMPORT_REFERENCED_PROJECTS = "-ccs.autoImportReferencedProjects"; //$NON-NLS-1$
	/** <code>-ccs.autoRenameReferencedProjects</code>    - if project is renamed, then also rename its referenced projects */
	public static final String ARG__AUTO_RENAME_REFERENCED_PROJECTS = "-ccs.autoRenameReferencedProjects"; //$NON-NLS-1$
	/** <code>-ccs.referencedProjectSearchDirectory</code> - the directory containing the referenced projects */
	public static final String ARG__REFERENCED_PROJECT_SEARCH_DIR = "-ccs.referencedProjectSearchDirectory"; //$NON-NLS-1$
	/** <code>-ccs.captureCopiedFileOrigins</code>        - capture the full path of any file that is copied as part of the import */
	public static final String ARG__CAPTURE_COPIED_FILE_ORIGINS = "-ccs.captureCopiedFileOrigins"; //$NON-NLS-1$
	/** <code>-ccs.captureProjectspecApplicability</code> - capture which Devices the specified PROJECTSPEC applies to */
	public static final String ARG__CAPTURE_PROJECTSPEC_APPLICABILITY = "-ccs.captureProjectspecApplicability"; //$NON-NLS-1$
	
	
	/** The importProject app's arguments (string representation starting after {@value #ARG__LOCATION}) */
	private static final String ARG_USAGE = MessageFormat.format("{0} <path> [<options>]", ARG__LOCATION); //$NON-NLS-1$
	
	/** The importProject app's arguments (formatted listing) */
	private static final String[] ARG_LISTING = new String[] {
		ARG__LOCATION + " <path>", //$NON-NLS-1$
		"\t" + ProjectAppsMessages.import_arg_location, //$NON-NLS-1$
		"\t", //$NON-NLS-1$
		//
		ARG__DEVICE + " <id>", //$NON-NLS-1$
		"\t" + NLS.bind(ProjectAppsMessages.import_arg_device, ARG__LOCATION), //$NON-NLS-1$
		"\t", //$NON-NLS-1$
		//
		ARG__DEFINE_PATH_VARIABLE + " <name> <value> [@scope (global|project)]", //$NON-NLS-1$
		"\t" + ProjectAppsMessages.arg_definePathVariable, //$NON-NLS-1$
		"\t", //$NON-NLS-1$
		//
		ARG__COPY_INTO_WORKSPACE, //$NON-NLS-1$
		"\t" + ProjectAppsMessages.arg_copyIntoWorkspace, //$NON-NLS-1$
		"\t", //$NON-NLS-1$
		//
		ARG__OVERWRITE, //$NON-NLS-1$
		"\t" + ProjectAppsMessages.arg_overwrite, //$NON-NLS-1$
		"\t", //$NON-NLS-1$
		//
		ARG__RENAME_TO, //$NON-NLS-1$
		"\t" + ProjectAppsMessages.import_arg_renameTo, //$NON-NLS-1$
		"\t", //$NON-NLS-1$
		//
		ARG__AUTO_BUILD, //$NON-NLS-1$
		"\t" + ProjectAppsMessages.arg_autoBuild, //$NON-NLS-1$
		"\t", //$NON-NLS-1$
		//
		ARG__AUTO_IMPORT_REFERENCED_PROJECTS, //$NON-NLS-1$
		"\t" + ProjectAppsMessages.import_arg_autoImportReferencedProjects, //$NON-NLS-1$
		"\t", //$NON-NLS-1$
		//
		ARG__AUTO_RENAME_REFERENCED_PROJECTS, //$NON-NLS-1$
		"\t" + ProjectAppsMessages.import_arg_autoRenameReferencedProjects, //$NON-NLS-1$
		"\t", //$NON-NLS-1$
		//
		ARG__REFERENCED_PROJECT_SEARCH_DIR, //$NON-NLS-1$
		"\t" + NLS.bind(ProjectAppsMessages.import_arg_referencedProjectSearchDirectory, ARG__AUTO_IMPORT_REFERENCED_PROJECTS), //$NON-NLS-1$
		"\t", //$NON-NLS-1$
		//
		ARG__CAPTURE_COPIED_FILE_ORIGINS, //$NON-NLS-1$
		"\t" + NLS.bind(ProjectAppsMessages.import_arg_captureCopiedFileOrigins, FILENAME__COPIED_FILE_ORIGINS), //$NON-NLS-1$
		"\t", //$NON-NLS-1$
		//
		ARG__CAPTURE_PROJECTSPEC_APPLICABILITY, //$NON-NLS-1$
		"\t" + NLS.bind(ProjectAppsMessages.import_arg_captureProjectspecApplicability, FILENAME__PROJECTSPEC_APPLICABILITY), //$NON-NLS-1$
	};
	
	/** Sync'd importProject command */
	private ProjectImporter.ProjectImportCommand cmd;
	
	
	/** Callback where processors can bind their warnings/errors for printing */
	private final BaseHeadlessApp.CommonHeadlessServiceCallback callback_import =
	    new BaseHeadlessApp.CommonHeadlessServiceCallback();
	
	/** Callback where processors can bind their warnings/errors for printing */
	private final BaseHeadlessApp.CommonHeadlessServiceCallback callback_build =
	    new BaseHeadlessApp.CommonHeadlessServiceCallback();
	
	
	// Sync'd importProject arguments
	
	private boolean overwrite;
	private String renameTo;
	private boolean autoBuild;
	//
	private boolean autoRenameReferencedProjects;
	private boolean captureCopiedFileOrigins;
	/**
	 * Besides writing the applicability file, this makes doRun() pick a device when none is given.
	 */
	private boolean captureProjectSpecApplicability;
	
	
	/** The imported project */
	private IProject importedProject;
	
	
	// --- CONSTRUCTOR ---------------------------------------------------------------------------------------
	
	/**
	 * Create the application.
	 */
	public ProjectImportApp()
	{
		super(true, ARG__LOCATION);
	}
	
	
	// --- ABSTRACT METHOD IMPLEMENTATION --------------------------------------------------------------------
	
	@Override
	protected void start()
	{
		printLine();
		printLine(MINOR_SEPARATOR);
		printLine(NLS.bind(ProjectAppsMessages.import_msg_starting, cmd.location));
		printLine();
	}
	
	
	/**
	 * A PROJECTSPEC creates a new project from the spec; any other location goes through the
	 * importer. Capture files are then written into the resulting project's directory, and only if
	 * it exists.
	 */
	@Override
	protected void doRun() throws CoreException
	{
		// These stay null outside the PROJECTSPEC branch; the capture steps below test them to
		// pick their data source.
		IProject project = null;
		ProjectCreator.CCSProjectCreationCommand projectSpecCreationCommand = null;
		ProjectSpecParser.ProjectSpecDescriptor projectSpecDescriptor = null;
		
		// If importing a PROJECTSPEC...
		if(ProjectSpecParser.PROJECTSPEC_FILE_EXTENSION.equals(cmd.location.getFileExtension()))
		{
			File projectSpecFile = cmd.location.toFile();
			// Null when no -ccs.device was given; validateArguments() reports an id that resolves
			// to no Device.
			Device device = Device.getInstance(getStringArg(ARG__DEVICE));
			
			// select the first applicable Device when none specified and capturing ProjectSpec applicability
			if(captureProjectSpecApplicability)
			{
				// Parsed only when capturing applicability; otherwise the descriptor stays null.
				projectSpecDescriptor = new ProjectSpecParser(projectSpecFile).quickParse();
				if(device == null && projectSpecDescriptor != null)
				{
					// Takes the first match in Device.getInstances() order. If nothing matches,
					// the project is created with a null Device.
					for(Device d : Device.getInstances())
						if(projectSpecDescriptor.isApplicableTo(d))
						{
							device = d;
							break;
						}
				}
			}
			
			projectSpecCreationCommand = new ProjectCreator.CCSProjectCreationCommand(projectSpecFile, device);
			// The field is set as well because end() and getReturnCode() work from it, not from
			// this local.
			project = importedProject = ProjectCreator.INSTANCE.createCCSProject(projectSpecCreationCommand, callback_import);
		}
		// --- IMPORTSPEC ---
		else if("importspec".equals(cmd.location.getFileExtension())) //$NON-NLS-1$
		{
			project = importedProject = ProjectImporter.INSTANCE.importProject(cmd, callback_import);
		}
		// --- REGULAR CCS PROJECTS ---
		else
		{
			project = importedProject = ProjectImporter.INSTANCE.importProject(cmd, callback_import);
		}
		
		
		if(project != null && project.exists())
		{
			// Capture original file locations
			if(captureCopiedFileOrigins)
			{
				// Only entries with both a target and an original file are kept, because the sort
				// and the output line read both fields. The set also drops duplicates.
				Set<IProjectTemplate.FileData> copiedFiles = new HashSet<IProjectTemplate.FileData>();
				// Files come from the PROJECTSPEC creation command when there is one, else from
				// the import spec on cmd. With neither, the file is still written, empty.
				if(projectSpecCreationCommand != null)
				{
					for(IProjectTemplate.FileData fd : projectSpecCreationCommand.getFilesToCopy())
						if(fd.targetResource != null &&
						   fd.originalFile != null)
							copiedFiles.add(fd);
				}
				else if(cmd.getProjectImportSpec() != null)
				{
					for(IProjectTemplate.FileData fd : cmd.getProjectImportSpec().filesToCopy)
						if(fd.targetResource != null &&
						   fd.originalFile != null)
							copiedFiles.add(fd);
				}
				
				// Sort FileDatas by project-relative target path
				List<IProjectTemplate.FileData> copiedFiles_sorted = new LinkedList<IProjectTemplate.FileData>(copiedFiles);
				// Sorting by target path gives a file order that does not depend on HashSet
				// iteration.
				Collections.sort(copiedFiles_sorted, new Comparator<IProjectTemplate.FileData>()
				{
					@Override
					public int compare(IProjectTemplate.FileData o1, IProjectTemplate.FileData o2)
					{
						return o1.targetResource.getProjectRelativePath().toString()
						            .compareTo(o2.targetResource.getProjectRelativePath().toString());
					}
				});
				
				// A failure to create the file is not reported; neither the import nor the exit
				// code depends on these files.
				PrintWriter w = null;
				try
				{
					// One line per file in <project location>/copiedFileOrigins.txt, e.g.
					// "src/main.c [/opt/sdk/src/main.c]". Path.fromOSString renders the original
					// path with forward slashes.
					w = new PrintWriter(new File(project.getLocation().toFile(), FILENAME__COPIED_FILE_ORIGINS));
					for(IProjectTemplate.FileData fd : copiedFiles_sorted)
						w.println(fd.targetResource.getProjectRelativePath() +
						          MessageFormat.format(" [{0}]", Path.fromOSString(fd.originalFile.getAbsolutePath()))); //$NON-NLS-1$
				}
				catch(IOException e)
				{
					// ignore
				}
				finally
				{
					// Closing flushes the buffered lines; without it the file may be left
					// incomplete.
					if(w != null)
						w.close();
				}
			}
			
			// Capture ProjectSpec applicability info
			if(captureProjectSpecApplicability)
			{
				// Lists every Device the spec applies to, not just the one chosen for creation.
				// Without a descriptor the file is written empty.
				Set<Device> matchedDevices = new HashSet<Device>();
				if(projectSpecDescriptor != null)
				{
					for(Device device : Device.getInstances())
					{
						if(!projectSpecDescriptor.isApplicableTo(device))
							continue;
						
						matchedDevices.add(device);
					}
				}
				
				// Convert Devices to a sorted list
				List<Device> matchedDevices_sorted = new LinkedList<Device>(matchedDevices);
				Collections.sort(matchedDevices_sorted, new Comparator<Device>()
				{
					@Override
					public int compare(Device o1, Device o2)
					{
						return o1.getName().compareTo(o2.getName());
					}
				});
				
				PrintWriter w = null;
				try
				{
					// One "name [id]" line per device, sorted by name, in <project
					// location>/projectSpecApplicability.txt.
					w = new PrintWriter(new File(project.getLocation().toFile(), FILENAME__PROJECTSPEC_APPLICABILITY));
					for(Device matchedDevice : matchedDevices_sorted)
						w.println(matchedDevice.getName() + MessageFormat.format(" [{0}]", matchedDevice.getId())); //$NON-NLS-1$
				}
				catch(IOException e)
				{
					// ignore
				}
				finally
				{
					if(w != null)
						w.close();
				}
			}
		}
	}
	
	
	@Override
	protected void end() throws CoreException
	{
		super.end();
		
		// Rename runs before the build so the build sees the renamed project. importedProject is
		// reassigned so getReturnCode() checks the renamed one.
		if(importedProject != null &&
		   importedProject.exists())
		{
			// Rename?
			if(renameTo != null)
				importedProject = renameProject(importedProject, renameTo, autoRenameReferencedProjects);
			
			// Build the imported project
			if(autoBuild)
				ProjectBuilder.INSTANCE.buildProjects(new ProjectBuilder.ProjectBuildCommand(importedProject), callback_build);
		}
	}
	
	
	// --- OVERRIDABLE METHOD IMPLEMENTATION -----------------------------------------------------------------
	
	@Override
	protected String getAppId()
	{
		return APP_ID;
	}
	
	
	@Override
	protected String[] getArgUsage()
	{
		return new String[] { ARG_USAGE };
	}
	
	
	@Override
	protected String[] getArgListing()
	{
		return ARG_LISTING;
	}
	
	
	@Override
	protected boolean processArguments()
	{
		IPath location = getPathArg(ARG__LOCATION, false);
		if(location == null)
			return false;
		
		// If location is relative, then resolve with working directory
		if(!location.isAbsolute())
		{
			// A relative location is resolved against the JVM working directory, e.g. "proj" with
			// user.dir "/work" becomes "/work/proj". Without user.dir it stays relative.
			String userDir = System.getProperty("user.dir");
			if(userDir != null)
				location = Path.fromOSString(userDir).append(location);
		}
		
		
		// cmd is created only here. start(), validateArguments() and doRun() all dereference it.
		cmd = new ProjectImporter.ProjectImportCommand(location);
		
		cmd.copyIntoWorkspace = getFlagArg(ARG__COPY_INTO_WORKSPACE);
		
		//
		cmd.autoImportReferencedProjects = getFlagArg(ARG__AUTO_IMPORT_REFERENCED_PROJECTS);
		// The search directory is read only with -ccs.autoImportReferencedProjects; otherwise it
		// is ignored even if given.
		if(cmd.autoImportReferencedProjects)
			cmd.referencedProjectSearchDirectory = getPathArg(ARG__REFERENCED_PROJECT_SEARCH_DIR, false);
		
		
		// Each -ccs.definePathVariable entry is passed to the command with its global or project
		// scope.
		processPathVariableArgument(getAnnotatedListArg(ARG__DEFINE_PATH_VARIABLE), new IPathVariableArgumentProcessor()
		{
			@Override
			public void process(String name, String value, boolean isProjectScope)
			{
				cmd.definePathVariable(name, value, isProjectScope);
			}
		});
		
		// Null when -ccs.renameTo is absent, which makes end() skip the rename.
		renameTo = getStringArg(ARG__RENAME_TO);
		overwrite = getFlagArg(ARG__OVERWRITE);
		autoBuild = getFlagArg(ARG__AUTO_BUILD);
		
		autoRenameReferencedProjects = getFlagArg(ARG__AUTO_RENAME_REFERENCED_PROJECTS);
		captureCopiedFileOrigins = getFlagArg(ARG__CAPTURE_COPIED_FILE_ORIGINS);
		captureProjectSpecApplicability = getFlagArg(ARG__CAPTURE_PROJECTSPEC_APPLICABILITY);
		
		return true;
	}
	
	
	/**
	 * The extension test here must match the one in doRun(), since each branch prepares for the
	 * matching import branch there. With -ccs.overwrite this step changes the workspace before
	 * anything is imported.
	 */
	@Override
	protected boolean validateArguments() throws CoreException
	{
		// --- CCS PROJECTSPEC ---
		if(ProjectSpecParser.PROJECTSPEC_FILE_EXTENSION.equals(cmd.location.getFileExtension()))
		{
			// validate device
			String arg_device = getStringArg(ARG__DEVICE);
			// The device is optional; only a given id that resolves to no Device fails validation.
			if(arg_device != null)
			{
				Device device = Device.getInstance(arg_device);
				if(device == null)
				{
					printError(NLS.bind(ProjectAppsMessages.import_msg_badDevice, arg_device));
					return false;
				}
			}
		}
		// --- IMPORTSPEC ---
		else if("importspec".equals(cmd.location.getFileExtension())) //$NON-NLS-1$
		{
			// do nothing
		}
		// --- REGULAR CCS PROJECTS ---
		else
		{
			// Ensure is an "existing" project and matches the Eclipse-specific format
			if(!isValidProject(cmd.location))
			{
				printError(NLS.bind(ProjectAppsMessages.import_msg_badLocation, cmd.location));
				return false;
			}
			
			// Find the workspace project matching the project description
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			IProjectDescription pd = workspace.loadProjectDescription(cmd.location.append(".project")); //$NON-NLS-1$
			// Looked up by the name inside .project, not by the directory name. With
			// -ccs.overwrite, an existing project of that name is removed from the workspace but
			// its files stay on disk, so the import can add it again.
			IProject project = workspace.getRoot().getProject(pd.getName());
			
			// Delete project from workspace, keeping its content
			if(project.exists() && overwrite)
				project.delete(IResource.NEVER_DELETE_PROJECT_CONTENT, null);
			
			// Copying into workspace?
			if(cmd.copyIntoWorkspace)
			{
				// Is it non-workspace location?
				if(pd.getLocationURI() != null)
				{
					// Remove directory from workspace
					File projectFile = workspace.getRoot().getLocation().append(pd.getName()).toFile();
					// A non-null location URI marks a project outside the default location, so a
					// copy would land in <workspace root>/<name>. An existing directory there is
					// removed only with -ccs.overwrite.
					if(projectFile.exists() && overwrite)
						delete(projectFile);
				}
			}
		}
		
		return true;
	}
	
	
	@Override
	protected int getReturnCode()
	{
		// EXIT_ERROR means the import reported errors or left no existing project.
		// EXIT_SECONDARY_ERROR comes only with -ccs.autoBuild. It means the import worked but the
		// build reported errors, an error marker exists anywhere in the project, or the marker
		// query threw.
		if(callback_import.hasErrors() ||
		   importedProject == null ||
		   !importedProject.exists())
			return EXIT_ERROR;
		
		try
		{
			if(autoBuild)
			{
				if(callback_build.hasErrors())
					return EXIT_SECONDARY_ERROR;
				
				// Counts problem-marker subtypes at every depth of the project tree.
				if(importedProject.findMaxProblemSeverity(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE) == IMarker.SEVERITY_ERROR)
					return EXIT_SECONDARY_ERROR;
			}
		}
		catch(CoreException e)
		{
			return EXIT_SECONDARY_ERROR;
		}
		
		return EXIT_OK;
	}
	
	
	// --- HELPER METHODS ------------------------------------------------------------------------------------
	
	/**
	 * @param projectLocation directory to check
	 * @return whether the directory directly contains a <code>.project</code> file
	 */
	private static boolean isValidProject(IPath projectLocation)
	{
		File projectFile = projectLocation.toFile();
		if(!projectFile.isDirectory())
			return false;
		
		// Only a regular file named .project directly inside the directory counts. A directory of
		// that name, or a nested file, does not.
		for(File childFile : projectFile.listFiles())
			if(childFile.isFile() && ".project".equals(childFile.getName())) //$NON-NLS-1$
				return true;
		
		return false;
	}
	
	
	/**
	 * @param project
	 * @param newName
	 * @param autoRenameReferencedProjects
	 * @return project with <code>newName</code>
	 */
	private static IProject renameProject(IProject project, String newName, boolean autoRenameReferencedProjects) throws CoreException
	{
		// Wait for the project to be loaded
		if(!ProjectStateMonitor.INSTANCE.ensureIsLoaded(project, 5*60*1000 /* 5 mins */))
			return project;
		
		// Mark original name
		CCSProjectSettings.setOriginalName(project, project.getName(), true);
		
		// Rename project
		IProjectDescription projectDescription = project.getDescription();
		// Renaming is a move to this description under the new name. If either five-minute load
		// wait (5*60*1000 = 300000 ms) times out, the method stops there. Before the move it
		// returns the unrenamed project; after it, the renamed one with its references untouched.
		projectDescription.setName(newName);
		// FORCE and KEEP_HISTORY let the move go ahead when resources are out of sync with the
		// file system, and keep local history for the moved files.
		project.move(projectDescription, IResource.FORCE | IResource.KEEP_HISTORY, null);
		// The old handle still names the old project, so a new handle is fetched by the new name.
		// Callers must use the returned project.
		project = ResourcesPlugin.getWorkspace().getRoot().getProject(newName);
		
		// Wait for the renamed project to be loaded
		if(!ProjectStateMonitor.INSTANCE.ensureIsLoaded(project, 5*60*1000 /* 5 mins */))
			return project;
		
		// Rename referenced projects
		if(autoRenameReferencedProjects)
		{
			// LinkedHashSet keeps the declared reference order. That order is written back below
			// with only the handles swapped.
			Set<IProject> referencedProjects = new LinkedHashSet<IProject>(Arrays.asList(project.getReferencedProjects()));
			Set<IProject> renamedReferencedProjects = new LinkedHashSet<IProject>();
			// A reference is renamed only if it exists and has exactly one referencing project,
			// this one. Shared references keep their names. The new name prefixes the parent's:
			// newName "app2" and reference "lib" give "app2_lib", and the recursion turns lib's
			// own sole references into "app2_lib_<name>".
			for(IProject referencedProject : referencedProjects)
			{
				// If referenced only by this project, then rename it
				if(referencedProject.exists() &&
				   referencedProject.getReferencingProjects().length == 1)
				{
					// Rename project
					renamedReferencedProjects.add(renameProject(referencedProject, newName + '_' + referencedProject.getName(), true));
				}
				else
					renamedReferencedProjects.add(referencedProject); // original
			}
			
			// If any projects renamed, then update the renamed project's referenced project list
			if(!renamedReferencedProjects.isEmpty())
			{
				// References that were not renamed are added too, so the set is empty only when
				// there were no references. The rewrite points the references at the new names.
				projectDescription = project.getDescription();
				projectDescription.setReferencedProjects(renamedReferencedProjects.toArray(new IProject[renamedReferencedProjects.size()]));
				project.setDescription(projectDescription, null);
			}
		}
		
		return project;
	}
}
