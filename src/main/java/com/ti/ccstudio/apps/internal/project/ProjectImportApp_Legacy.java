package com.ti.ccstudio.apps.internal.project;

import com.ti.ccstudio.apps.internal.BaseHeadlessApp;
import com.ti.ccstudio.project.core.internal.legacy.PJTFileParser;
import com.ti.ccstudio.project.core.services.ProjectImporter;

import java.text.MessageFormat;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;

/**
 * Project Import application
 */
public class ProjectImportApp_Legacy extends BaseHeadlessApp
{
	// --- APPLICATION ID ---
	
	/** {@value} */
	public static final String APP_ID = "com.ti.ccstudio.apps.importProject_legacy"; //$NON-NLS-1$
	
	
	// --- CONSTANTS ---
	
	// Shared
	/** <code>-ccs.pjtFile</code>                 - location of project to import */
	private static final String ARG__PJT_FILE = "-ccs.pjtFile"; //$NON-NLS-1$
	/** <code>-ccs.commonRoot</code>              - location where common files are located */
	private static final String ARG__COMMON_ROOT = "-ccs.commonRoot"; //$NON-NLS-1$
	/** <code>-ccs.definePathVariable</code>      - define a path variable */
	private static final String ARG__DEFINE_PATH_VARIABLE = "-ccs.definePathVariable"; //$NON-NLS-1$
	/** <code>-ccs.copyIntoWorkspace</code>       - copy the project into the workspace during the import */
	private static final String ARG__COPY_INTO_WORKSPACE = "-ccs.copyIntoWorkspace"; //$NON-NLS-1$
	
	// Specific
	/** <code>-ccs.createSubdirectory</code>      - create a new subdirectory inside the source folder to be used as the new project root */
	private static final String ARG__CREATE_SUBDIRECTORY = "-ccs.createSubdirectory"; //$NON-NLS-1$
	/** <code>-ccs.overwrite</code>               - purge project if it already exists in the workspace */
	private static final String ARG__OVERWRITE = "-ccs.overwrite"; //$NON-NLS-1$
	
	
	/** The importProject app's arguments (string representation starting after {@value #ARG__PJT_FILE}) */
	private static final String ARG_USAGE = MessageFormat.format("{0} <path> [<options>]", ARG__PJT_FILE); //$NON-NLS-1$
	
	/** The importProject app's arguments (formatted listing) */
	private static final String[] ARG_LISTING = new String[] {
		ARG__PJT_FILE + " <path>", //$NON-NLS-1$
		"\t" + ProjectAppsMessages.legacyImport_arg_pjtFile, //$NON-NLS-1$
		"\t", //$NON-NLS-1$
		//
		ARG__COMMON_ROOT + " <pathVariableName> <path>", //$NON-NLS-1$
		"\t" + ProjectAppsMessages.legacyImport_arg_commonRoot, //$NON-NLS-1$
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
		ARG__CREATE_SUBDIRECTORY, //$NON-NLS-1$
		"\t" + NLS.bind(ProjectAppsMessages.legacyImport_arg_createSubdirectory, ARG__COPY_INTO_WORKSPACE), //$NON-NLS-1$
		"\t", //$NON-NLS-1$
		//
		ARG__OVERWRITE, //$NON-NLS-1$
		"\t" + ProjectAppsMessages.arg_overwrite, //$NON-NLS-1$
	};
	
	
	/** Sync'd importProject command */
	private ProjectImporter.LegacyProjectImportCommand cmd;
	
	
	/** Callback where processors can bind their warnings/errors for printing */
	private BaseHeadlessApp.CommonHeadlessServiceCallback callback;
	
	
	// --- CONSTRUCTOR ---------------------------------------------------------------------------------------
	
	/**
	 * Create the application.
	 */
	public ProjectImportApp_Legacy()
	{
		super(true, ARG__PJT_FILE);
	}
	
	
	// --- ABSTRACT METHOD IMPLEMENTATION --------------------------------------------------------------------
	
	@Override
	protected void start()
	{
		printLine();
		printLine(MINOR_SEPARATOR);
		printLine(NLS.bind(ProjectAppsMessages.legacyImport_msg_starting, cmd.pjtFile));
		printLine();
	}
	
	
	@Override
	protected void doRun() throws CoreException
	{
		// callback is assigned only here, so it stays null unless doRun() ran; getReturnCode()
		// treats null as failure.
		ProjectImporter.INSTANCE.importLegacyProject(cmd, callback = new BaseHeadlessApp.CommonHeadlessServiceCallback());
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
		IPath pjtFile= getPathArg(ARG__PJT_FILE, false);
		if(pjtFile== null)
			return false;
		
		// If location is relative, then resolve with working directory
		if(!pjtFile.isAbsolute())
		{
			// A relative path is resolved against the JVM working directory, e.g. "app.pjt" with
			// user.dir "/work" gives "/work/app.pjt". Without user.dir it stays relative.
			String userDir = System.getProperty("user.dir");
			if(userDir != null)
				pjtFile = Path.fromOSString(userDir).append(pjtFile);
		}
		
		
		// cmd is created only here. start(), doRun() and getReturnCode() all read it.
		cmd = new ProjectImporter.LegacyProjectImportCommand(pjtFile);
		
		// Takes a path-variable name and a path, as the usage listing shows.
		cmd.commonRoot = getPathMapArg(ARG__COMMON_ROOT);
		cmd.copyIntoWorkspace = getFlagArg(ARG__COPY_INTO_WORKSPACE);
		cmd.createSubdirectory = getFlagArg(ARG__CREATE_SUBDIRECTORY);
		// Unlike the non-legacy import, overwrite is handed to the importer rather than applied
		// during validation.
		cmd.overwrite = getFlagArg(ARG__OVERWRITE);
		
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
		
		return true;
	}

	
	@Override
	protected int getReturnCode()
	{
		// A null callback means no import was attempted.
		if(callback== null
		|| callback.hasErrors())
			return EXIT_ERROR;

		// Check if project was imported
		PJTFileParser pjt= PJTFileParser.partialParse(cmd.pjtFile.toFile());
		// An error-free callback is not enough. The PJT file is parsed again for its project name,
		// and a workspace project of that name must exist.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(pjt.getProjectName());
		if(project == null ||
		   !project.exists())
		   return EXIT_ERROR;
		
		return EXIT_OK;
	}
}
