/*
 * Imports an Energia sketch file as a new workspace project and can build it afterwards.
 * processArguments turns the sketch path into an absolute file and fills an import command, plus
 * the overwrite and auto-build flags. validateArguments checks that an Energia product exists,
 * that the file exists and that a board id was given, and it deletes a same-named project when
 * overwrite is set. doRun performs the import and end optionally builds the result. Separate
 * callbacks keep import errors and build errors apart, so getReturnCode can report them with
 * different exit codes.
 */
package com.ti.ccstudio.apps.internal.project;

import com.ti.ccstudio.apps.internal.BaseHeadlessApp;
import com.ti.ccstudio.energia.core.internal.product.Board;
import com.ti.ccstudio.energia.core.internal.product.EnergiaProduct;
import com.ti.ccstudio.energia.core.internal.product.EnergiaProductDiscoveryManager;
import com.ti.ccstudio.energia.core.internal.product.Platform;
import com.ti.ccstudio.energia.core.services.SketchImporter;
import com.ti.ccstudio.project.core.services.ProjectBuilder;
import com.ti.common.project.core.Version;

import java.text.MessageFormat;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;

public class SketchImportApp extends BaseHeadlessApp {

	/**
	 * Application ID.
	 */
	public static final String APP_ID = "com.ti.ccstudio.apps.importSketch"; //$NON-NLS-1$
	
	/**
	 * Arguments used by this application.
	 */
	private static final String ARG__SKETCH_FILE       = "-ccs.sketchFile"; //$NON-NLS-1$
	private static final String ARG__BOARD_ID          = "-ccs.boardId"; //$NON-NLS-1$
	private static final String ARG__PROJECT_NAME      = "-ccs.projectName"; //$NON-NLS-1$
	/**
	 * The last three options are flags with no value; only their presence matters.
	 */
	private static final String ARG__ENABLE_MULTITASKING = "-ccs.enableMultiTasking"; //$NON-NLS-1$
    private static final String ARG__OVERWRITE         = "-ccs.overwrite"; //$NON-NLS-1$
	private static final String ARG__AUTO_BUILD        = "-ccs.autoBuild"; //$NON-NLS-1$
	
	private static final String ARG_USAGE = 
			MessageFormat.format("{0} <path> {1} <id> [<options>]", ARG__SKETCH_FILE, ARG__BOARD_ID); //$NON-NLS-1$
	
	private static final String[] ARG_LISTING = new String[] {
	        ARG__SKETCH_FILE + " \"<path>\"",  //$NON-NLS-1$
            "\t" + ProjectAppsMessages.sketchImportApp_arg_sketchFile, //$NON-NLS-1$
            "\t", //$NON-NLS-1$
            ARG__BOARD_ID + " <id>", //$NON-NLS-1$
            "\t" + ProjectAppsMessages.sketchImportApp_arg_boardId, //$NON-NLS-1$
            "\t", //$NON-NLS-1$
            ARG__PROJECT_NAME + " <name>", //$NON-NLS-1$
            "\t" + ProjectAppsMessages.sketchImportApp_arg_projectName, //$NON-NLS-1$
            "\t", //$NON-NLS-1$
            ARG__ENABLE_MULTITASKING,
            "\t" + ProjectAppsMessages.sketchImportApp_arg_enableMultiTasking, //$NON-NLS-1$
            "\t", //$NON-NLS-1$
            ARG__OVERWRITE, 
            "\t" + ProjectAppsMessages.arg_overwrite, //$NON-NLS-1$
            "\t", //$NON-NLS-1$
            ARG__AUTO_BUILD, 
            "\t" + ProjectAppsMessages.arg_autoBuild, //$NON-NLS-1$
        };
	
	private SketchImporter.SketchImportCommand cmd;
	
	/**
	 * Records errors from the import only. The return code treats these as a primary failure.
	 */
	private final CommonHeadlessServiceCallback callback_create = 
	        new CommonHeadlessServiceCallback();
	/**
	 * Records errors from the optional auto-build only. The return code treats these as a
	 * secondary failure.
	 */
	private final CommonHeadlessServiceCallback callback_build = 
	        new CommonHeadlessServiceCallback();
	
	private boolean overwrite;
    private boolean autoBuild;
    
	/**
	 * Set by doRun to what the importer returns. Both end and getReturnCode check it for null and
	 * for existence.
	 */
	private IProject createdProject;
	
	public SketchImportApp() {
		super(true, ARG__SKETCH_FILE);
	}

	@Override
	protected void start() {
		
		printLine();
		printLine(MINOR_SEPARATOR);
		printLine(NLS.bind(ProjectAppsMessages.sketchImportApp_msg_starting, 
		        cmd.sketchFile.getAbsolutePath()));
        printLine();
	}
	
	@Override
	protected void doRun() throws CoreException {
        createdProject = SketchImporter.INSTANCE.importSketch(cmd, callback_create);
	}
	
	@Override
	protected void end() throws CoreException {
		super.end();
		
		// The build is skipped unless the import produced a project that still exists and
		// auto-build was requested. It runs after super.end.
		if ((createdProject != null) &&
		        createdProject.exists() &&
		        autoBuild) {
		    ProjectBuilder.INSTANCE.buildProjects(
		            new ProjectBuilder.ProjectBuildCommand(createdProject), callback_build);
		}
	}
	
	@Override
	protected String getAppId() {
		return APP_ID;
	}
	
    @Override
    protected String[] getArgUsage() {
        return new String[] { ARG_USAGE };
    }   
	
	@Override
	protected String[] getArgListing() {
		return ARG_LISTING;
	}
	
	@Override
	protected boolean processArguments() {
		IPath sketchFilePath = getPathArg(ARG__SKETCH_FILE, false);
		if (sketchFilePath == null) {
			return false;
		}
			
		// Ensure path is absolute...
		//
		if (!sketchFilePath.isAbsolute()) {
			// A relative path is resolved against the process working directory. For example,
			// "sketches/Blink.ino" run from "/work" becomes "/work/sketches/Blink.ino". If
			// user.dir is unset, the path stays relative.
			String userDir = System.getProperty("user.dir"); //$NON-NLS-1$
			if (userDir != null) {
				sketchFilePath = Path.fromOSString(userDir).append(sketchFilePath);
			}
		}
		
		// May be null at this point. validateArguments rejects a null board id and lists the
		// boards that are available.
		String boardId = getStringArg(ARG__BOARD_ID);
	
		cmd = new SketchImporter.SketchImportCommand(sketchFilePath.toFile(), boardId);
		
		cmd.sketchName = getStringArg(ARG__PROJECT_NAME);
		
		cmd.enableMultiTasking = getFlagArg(ARG__ENABLE_MULTITASKING);
		
		overwrite = getFlagArg(ARG__OVERWRITE);
		
        autoBuild = getFlagArg(ARG__AUTO_BUILD);
        
		return true;
	}
	
	@Override
	protected boolean validateArguments() throws CoreException {
		
	    // An Energia product must be available before a sketch can be imported...
	    if (EnergiaProductDiscoveryManager.getHighestAvailableVersion() == Version.ZERO) {
	        printError(ProjectAppsMessages.sketchImportApp_msg_energiaNotInitialized);
	        return false;
	    }
	    
		if (!cmd.sketchFile.exists()) {
			printError(NLS.bind(ProjectAppsMessages.sketchImportApp_msg_badSketchFile, 
			        cmd.sketchFile.getAbsolutePath()));
			return false;
		}
		
		if (cmd.boardId == null) {
			printError(
					ProjectAppsMessages.sketchImportApp_msg_nullBoard, 
					ProjectAppsMessages.sketchImportApp_msg_boardListing);
			
			Version energiaVersion = EnergiaProductDiscoveryManager.getHighestAvailableVersion();
			EnergiaProduct product = EnergiaProductDiscoveryManager.getEnergiaProduct(energiaVersion);
			// Lists the physical boards grouped by platform, taken from the newest Energia
			// product, so the user can pick a valid id.
			for (Platform platform : product.getPlatforms()) {
				printLine("\t" + NLS.bind(ProjectAppsMessages.lbl_target, platform.name)); //$NON-NLS-1$
				for (Board board : platform.getPhysicalBoards()) {
					printLine(TAB(2) + MessageFormat.format("{0} [{1}]", board.id, board.name)); //$NON-NLS-1$
				}
				printLine();
			}
			
			return false;
		}
		
        //----------------
        // If project already exists and the '-ccs.overwrite' flag is set, delete it...
        //----------------
        // Determine project name...
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        String projectName = cmd.sketchName;
        if (projectName == null) {    
            // Without an explicit name, the project is named after the sketch file minus its
            // extension, so "Blink.ino" becomes "Blink".
            projectName = Path.fromOSString(cmd.sketchFile.getName()).removeFileExtension().toString();
        }
        
        // Does project with that name already exist?
        // If so, and '-ccs.overwrite' flag is "true", delete it...
        //
        IProject project = workspace.getRoot().getProject(projectName);
        // Without the overwrite flag, an existing project is left as it is and nothing is deleted
        // here.
        if (project.exists() && overwrite) {
            // Deletion happens during validation, before the import is attempted.
            // ALWAYS_DELETE_PROJECT_CONTENT removes the project's files on disk as well.
            project.delete(IResource.ALWAYS_DELETE_PROJECT_CONTENT, null);
            
        }
		
		return true;
	}
	

	@Override
	protected int getReturnCode() {
	    // If we didn't create a project, or there were service callback errors, 
	    // the return code is an error...
	    //
		if (callback_create.hasErrors() || (createdProject == null) || !createdProject.exists()) {
		    return EXIT_ERROR;
		}
		
		// If we were asked to auto-build the created project, the error condition
		// is only based on whether there are any errors in the build...
        //
        try {
            if (autoBuild) {
                if (callback_build.hasErrors()) {
                    return EXIT_SECONDARY_ERROR;
                }
                
                // The true argument includes problem marker subtypes, and DEPTH_INFINITE covers
                // every resource in the project. A single error marker therefore marks the build
                // as failed.
                if (createdProject.findMaxProblemSeverity(
                        IMarker.PROBLEM, true, IResource.DEPTH_INFINITE) == IMarker.SEVERITY_ERROR) {
                    return EXIT_SECONDARY_ERROR;
                }
            }
        }
        catch (CoreException e) {
            // Failing to read the markers is reported as a build-level failure rather than an
            // import failure.
            return EXIT_SECONDARY_ERROR;
        }
        
		// Otherwise, the project was created and everything is ok...
        //
		return EXIT_OK;
	}
	
}
