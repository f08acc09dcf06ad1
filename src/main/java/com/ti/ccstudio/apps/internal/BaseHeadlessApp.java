/*
 * Prepares the Eclipse workspace and runs a headless command-line application on top of it. start
 * locks and sets up the workspace, then parses the launcher arguments into a map from option name
 * to parameter tokens, reading extra tokens from argument files if asked and splitting them into
 * batches in batch mode. It then runs the subclass hooks once per batch and, on the way out,
 * builds and saves the workspace. The args field is shared state: in batch mode it is pointed at
 * each batch's map before internalRun, so every getter reads only the current batch. Annotated
 * groups such as "@files a b" become AnnotatedParams, which the static process*Argument helpers
 * turn into calls on small processor interfaces.
 */
package com.ti.ccstudio.apps.internal;

import com.ti.ccstudio.buildmodel.BuildModelLoader;
import com.ti.ccstudio.devicemodel.DeviceModelLoader;
import com.ti.ccstudio.project.core.internal.build.CCSLanguageSettingsProvider;
import com.ti.common.project.core.services.AServiceCallback;
import com.ti.common.project.core.templates.IProjectTemplate;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.cdtvariables.ICdtVariable;
import org.eclipse.cdt.internal.core.pdom.PDOMManager;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.core.internal.events.BuildManager;
import org.eclipse.core.internal.resources.Workspace;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.osgi.util.NLS;

/**
 * The call order for subclasses is processArguments, then the no-argument start hook,
 * validateArguments, doRun and end, once per batch.
 */
public abstract class BaseHeadlessApp implements IApplication {
	
	// =========================================================================
	// Command-Line Argument Constants
	// =========================================================================
	public static final String ARG__ARGS                       = "-ccs.args";
	public static final String ARG__HELP                       = "-ccs.help";
	/**
	 * Annotations come after a parameter group and take the following tokens that start with
	 * neither "-" nor "@" as their values; see extractAnnotations.
	 */
	public static final String ANN__DIR                        = "@dir";
	public static final String ANN__TYPE                       = "@type";
	public static final String ANN__SCOPE                      = "@scope";
	public static final String ANN__PREPEND                    = "@prepend";
	public static final String ANN__VIRTUAL                    = "@virtual";
	public static final String ANN__FILES                      = "@files";
	public static final String ANN__FOLDERS                    = "@folders";
	public static final String ANN__CONFIGURATIONS             = "@configurations";
	public static final String TYPE__STRING                    = "string";
	public static final String TYPE__FILE                      = "file";
	public static final String TYPE__DIR                       = "dir";
	public static final String SCOPE__GLOBAL                   = "global";
	public static final String SCOPE__PROJECT                  = "project";
	public static final String SCOPE__CONFIGURATION            = "configuration";
	
	// =========================================================================
	// Console Output Constants
	// =========================================================================
	protected static final String HEADER_SEPARATOR = "%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%";
	protected static final String MAJOR_SEPARATOR  = "================================================================================";
	protected static final String MINOR_SEPARATOR  = "--------------------------------------------------------------------------------";
	protected static final String TAB              = "\t";
	protected static final String QUOTE            = "\"";
	
	// =========================================================================
	// Exit Codes
	// =========================================================================
	protected static Integer EXIT_ERROR           = 1;
	/**
	 * These are Integer objects because IApplication.start returns an Object exit value.
	 */
	protected static Integer EXIT_SECONDARY_ERROR = 2;
	
	// =========================================================================
	// Private Static Constants
	// =========================================================================
	private static final String PARAM_DELIMITER     = ";";
	/**
	 * A token starting with "-" ends a run of parameters, except for tokens taken as required
	 * parameters.
	 */
	private static final String PARAM_PREFIX        = "-";
	private static final String ANNOTATION_PREFIX   = "@";
	/**
	 * Built-in options printed at the end of every help text, after the subclass listing.
	 */
	private static final String[] ARG_LISTING    = new String[] { ARG__ARGS + " < file>",
	                                                           TAB + AppsMessages.arg_args,
	                                                           TAB,
	                                                           ARG__HELP,
	                                                           TAB + AppsMessages.arg_help };
	
	// =========================================================================
	// Member Variables
	// =========================================================================
	protected   IApplicationContext context;
	/**
	 * True only when batch mode was requested and at least one delimiter option was given.
	 */
	protected final boolean isBatchMode;
	protected final Set<String> batchDelimiterArgs;
	/**
	 * The first delimiter option actually seen; only that option starts new batches after it.
	 */
	protected String batchDelimiterArg;
	/**
	 * When true, start must acquire the instance-location lock or it exits with EXIT_ERROR.
	 */
	protected       boolean runOnLockedWorkspace;
	/**
	 * When true, doRun runs inside IWorkspace.run with AVOID_UPDATE instead of directly.
	 */
	protected       boolean runAsWorkspaceOperation;
	/**
	 * Maps each option to its tokens with ";" markers; in batch mode it points at the current
	 * batch's map.
	 */
	private Map<String, List<String>> args;
	/**
	 * One argument map per batch, in command-line order.
	 */
	private List<Map<String, List<String>>> batchModeArgs;
	private boolean doPrintHelp;
	
	// =========================================================================
	// Nested Types
	// =========================================================================
	protected static final class AnnotatedParams {
		public final List<String> params;
		public final Map<String, List<String>> annotations;
		public AnnotatedParams(List<String> params, Map<String, List<String>> annotations) {
			this.params = params;
			this.annotations = annotations;
		}
	}
	
	/**
	 * Sends service errors, warnings and info to the console printers, prefixed with their tokens;
	 * the code and args values are ignored.
	 */
	protected class CommonHeadlessServiceCallback extends AServiceCallback {
		public CommonHeadlessServiceCallback() {
			super();
		}
		protected void doHandleError(String msg, int code, Object... args) {
			printError(msg);
		}
		public void handleWarning(String msg, int code, Object... args) {
			printWarning(msg);
		}
		public void handleInfo(String msg, int code, Object... args) {
			printNote(msg);
		}
	}
	
	/**
	 * The processors receive one decoded group each. A null set means its annotation was absent,
	 * and an empty set means it was present with no values.
	 */
	protected static interface ILineArgumentProcessor {
		public void process(String line, boolean prepend, Set<IPath> files, Set<IPath> folders, Set<String> applicableConfigurations);
	}
	protected static interface IKeyValueArgumentProcessor {
		public void process(String key, String value, boolean prepend, Set<String> applicableConfigurations);
	}
	protected static interface IFileArgumentProcessor {
		public void process(URI location, IPath targetDirectory, boolean createVirtualFolders, Set<String> applicableConfigurations);
	}
	protected static interface IPathVariableArgumentProcessor {
		public void process(String name, String value, boolean isProjectScope);
	}
	protected static interface IBuildVariableArgumentProcessor {
		public void process(String name, String value, int
				type, int contextType, Set<String> applicableConfigurations);
	}
	
	// =========================================================================
	// Constructors
	// =========================================================================
	protected BaseHeadlessApp() {
		// Runs outside batch mode, with no delimiter options.
		this(false);
	}
	
	/**
	 * Delimiter options are kept only in batch mode. Both workspace flags start as true, and a
	 * subclass may change them before start runs.
	 */
	protected BaseHeadlessApp(boolean isBatchMode, String... batchDelimiterArgs) {
		args = new LinkedHashMap<String, List<String>>();
		batchModeArgs = new LinkedList<Map<String, List<String>>>();
		this.isBatchMode = isBatchMode && batchDelimiterArgs != null && batchDelimiterArgs.length > 0;
		if (this.isBatchMode) {
			this.batchDelimiterArgs = new HashSet<String>(Arrays.asList(batchDelimiterArgs));
		} else {
			this.batchDelimiterArgs = Collections.emptySet();
		}
		runOnLockedWorkspace = true;
		runAsWorkspaceOperation = true;
	}
	
	// =========================================================================
	// Methods: Public Interface
	// =========================================================================
	@SuppressWarnings("restriction")
	public final Object start(IApplicationContext context) throws Exception {
		
		this.context = context;
		
		// The launcher passes the command line under "application.args". Without a String[] there,
		// the app returns EXIT_OK without touching the workspace.
		final Object args = context.getArguments().get("application.args");
		if (!(args instanceof String[])) {
			return EXIT_OK;
		}
		
		System.setProperty("eclipse.exitdata", "");
		
		// =========================================================================
		// Workspace Selection
		// =========================================================================
		final Location workspaceLocation = Platform.getInstanceLocation();
		
		// A null location and an unset location both fail with the same message before any lock is
		// tried.
		if (workspaceLocation == null) {
			System.out.println(AppsMessages.baseHeadlessApp_error_workspaceNotSet);
			return EXIT_ERROR;
		}
		
		if (!workspaceLocation.isSet()) {
			System.out.println(AppsMessages.baseHeadlessApp_error_workspaceNotSet);
			return EXIT_ERROR;
		}
		if (runOnLockedWorkspace) {
			// The path is used only in the in-use message.
			IPath workspacePath = Path.fromOSString(workspaceLocation.getURL().getPath()).removeTrailingSeparator();
			// Try to obtain a lock on the workspace; a failed or throwing lock attempt means the workspace is in use
			try {
				if (!workspaceLocation.lock()) {
					System.out.println(NLS.bind(AppsMessages.baseHeadlessApp_error_workspaceInUse, workspacePath));
					return EXIT_ERROR;
				}
			} catch (Exception x) {
				System.out.println(NLS.bind(AppsMessages.baseHeadlessApp_error_workspaceInUse, workspacePath));
				return EXIT_ERROR;
			}
		}
		
		// Route CDT console output to the system console
		System.setProperty("org.eclipse.cdt.core.console", "org.eclipse.cdt.core.systemConsole");
		
		// =========================================================================
		// Workspace Initialization
		// =========================================================================
		// Disable auto-build
		final IWorkspace w = ResourcesPlugin.getWorkspace();
		// The description is written back only when auto-building actually has to be switched off.
		IWorkspaceDescription wd = w.getDescription();
		if (wd.isAutoBuilding()) {
			wd.setAutoBuilding(false);
			w.setDescription(wd);
		}
		
		CCSLanguageSettingsProvider.disable();
		
		// Initialize device and build models
		DeviceModelLoader.INSTANCE.initialize(false);
		BuildModelLoader.initialize();

		// Allow auto-build to initialize if it wants
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_REFRESH, null);
		
		// Stop CDT indexer from running during headless mode
		PDOMManager pdomManager = (PDOMManager) CCorePlugin.getIndexManager();
		if (pdomManager != null) {
			// Wait for previously scheduled index jobs to complete, then shutdown the PDOMManager
			Job.getJobManager().join(pdomManager, null);
			pdomManager.shutdown();
		}
		
		// This accumulates across batches: one failed batch makes the exit code EXIT_ERROR, but
		// later batches still run.
		boolean success = true;
		
		// The finally block also runs on the early returns for a parse failure and for help, so
		// the build trigger and the save happen in those cases too.
		try {
			// parseArguments returns false only when an argument file cannot be found or read.
			if (!parseArguments((String[])args, null)) {
				return EXIT_ERROR;
			}
			
			// Help takes precedence over running and exits with EXIT_OK; an empty command line
			// sets it too.
			if (doPrintHelp) {
				printHelp();
				return EXIT_OK;
			}
			
			if (isBatchMode) {
				for (Map<String, List<String>> currentArgs : batchModeArgs) {
					this.args = currentArgs;
					try {
						// internalRun comes first in the expression, so it runs even after an
						// earlier batch has failed.
						success = internalRun() && success;
					} catch (Exception x) {
						x.printStackTrace();
						success = false;
					}
				}
			} else {
				try {
					success = internalRun();
				} catch (Exception x) {
					x.printStackTrace();
					success = false;
				}
			}
		} finally {
			// Trigger the auto-build job to run; if it is already running, this will have no effect; if not, it will run immediately
			try {
				BuildManager bm = ((Workspace)ResourcesPlugin.getWorkspace()).getBuildManager();
				// BuildManager keeps its auto-build job in a private field, which is read by
				// reflection. Any failure here is only logged and does not change the exit code.
				Field f_autoBuildJob = BuildManager.class.getDeclaredField("autoBuildJob");
				f_autoBuildJob.setAccessible(true);
				Job autoBuildJob = (Job) f_autoBuildJob.get(bm);
				autoBuildJob.schedule();
				Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
				Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_REFRESH, null);
			} catch (Exception x) {
				AppsPlugin.log(x);
			}
			
			// Save workspace to disk
			final IStatus saveStatus = w.save(true,  null);
			if (!saveStatus.isOK()) {
				AppsPlugin.log(saveStatus);
			}
		}
		
		// getReturnCode is consulted only when every run succeeded.
		if (!success) {
			return EXIT_ERROR;
		}
		
		return getReturnCode();
	}
	
	public final void stop() {
		context = null;
	}
	
	private boolean internalRun() throws CoreException {
		// A false result from processArguments prints the help and fails this run.
		if (!processArguments()) {
			printHelp();
			return false;
		}
		
		// Tells the launcher the application is running before the subclass does its work.
		context.applicationRunning();
		
		// This is the no-argument template hook, not the IApplication start.
		this.start();
		
		// Validation comes after the start hook and fails the run without printing help.
		if (!validateArguments()) {
			return false;
		}
		
		// With AVOID_UPDATE, resource change notifications are held back until the runnable ends.
		if (!runAsWorkspaceOperation) {
			doRun();
		} else {
			// Run as a workspace operation
			ResourcesPlugin.getWorkspace().run(new IWorkspaceRunnable() {
				public void run(IProgressMonitor monitor) throws CoreException {
					doRun();
				}
			}, null, IWorkspace.AVOID_UPDATE, null);
		}
		
		// Reached only if doRun did not throw; exceptions go back to start, which prints them and
		// marks the run failed.
		end();
		
		return true;
		
	}
	
	// =========================================================================
	// Methods: Template
	// =========================================================================
	protected void start() {}
	
	/**
	 * By default prints a blank line and the done message after each successful run.
	 */
	protected void end() throws CoreException {
		printLine();
		printLine(AppsMessages.msg_done);
	}
	
	/**
	 * Called on every token that starts with "-" before it is matched or stored, so an override
	 * can rename options; by default the name is unchanged.
	 */
	protected String mapLegacyArgument(String name) {
		return name;
	}
	
	/**
	 * Returning false makes internalRun print the help and fail.
	 */
	protected boolean processArguments() {
		return true;
	}
	
	/**
	 * Returning false fails the run without printing help.
	 */
	protected boolean validateArguments() throws CoreException {
		return true;
	}
	
	protected abstract void doRun() throws CoreException;
	
	protected abstract String getAppId();
	protected abstract String[] getArgUsage();
	protected abstract String[] getArgListing();
	
	// =========================================================================
	// Methods: Protected Static
	// =========================================================================
	protected static void processLineArgument(List<AnnotatedParams> params, ILineArgumentProcessor processor) {
		// A missing option gives null here and nothing is processed.
		if (params == null) {
			return;
		}
		for (AnnotatedParams p : params) {
			// There has to be at least 1 parameter: the line value
			if (p.params.size() < 1) {
				continue;
			}
			
			String line = p.params.get(0);
			// Only the presence of @prepend counts; any values it has are ignored.
			boolean prepend = p.annotations.containsKey(ANN__PREPEND);
			
			Set<IPath> files = null;
			List<String> annFiles = p.annotations.get(ANN__FILES);
			if (annFiles != null) {
				files = new LinkedHashSet<IPath>();
				for (String annFile : annFiles) {
					files.add(Path.fromOSString(annFile));
				}
			}
			
			Set<IPath> folders = null;
			List<String> annFolders = p.annotations.get(ANN__FOLDERS);
			if (annFolders != null) {
				folders = new LinkedHashSet<IPath>();
				for (String annFolder : annFolders) {
					folders.add(Path.fromOSString(annFolder));
				}
			}
			
			Set<String> applicableConfigurations = null;
			List<String> annConfigurations = p.annotations.get(ANN__CONFIGURATIONS);
			if (annConfigurations != null) {
				applicableConfigurations = new LinkedHashSet<String>(annConfigurations);
			}
			
			processor.process(line, prepend, files, folders, applicableConfigurations);
		}
	}
	
	protected static void processKeyValueArgument(List<AnnotatedParams> params, IKeyValueArgumentProcessor processor) {
		if (params == null) {
			return;
		}
		for (AnnotatedParams p : params) {
			// There has to be at least 2 parameters: the key and value
			if (p.params.size() < 2) {
				continue;
			}
			
			String key = p.params.get(0);
			String value = p.params.get(1);
			boolean prepend = p.annotations.containsKey(ANN__PREPEND);
			
			Set<String> applicableConfigurations = null;
			List<String> annConfigurations = p.annotations.get(ANN__CONFIGURATIONS);
			if (annConfigurations != null) {
				applicableConfigurations = new LinkedHashSet<String>(annConfigurations);
			}
			
			processor.process(key, value, prepend, applicableConfigurations);
		}
	}
	
	protected static void processFileArgument(List<AnnotatedParams> params, IFileArgumentProcessor processor) {
		if (params == null) {
			return;
		}
		for (AnnotatedParams p : params) {
			// There has to be at least 1 parameter: the file URI
			if (p.params.size() < 1) {
				continue;
			}
			
			URI location = CTIProjectCoreUtils.asURI(p.params.get(0));
			IPath targetDirectory = null;
			List<String> annDir = p.annotations.get(ANN__DIR);
			if (annDir != null && !annDir.isEmpty()) {
				targetDirectory = CTIProjectCoreUtils.asPath(annDir.get(0));
			} else if (p.annotations.isEmpty() && p.params.size() == 2) {
				targetDirectory = CTIProjectCoreUtils.asPath(p.params.get(1));
			}
			// @virtual counts as present even with no values.
			boolean createVirtualFolders = p.annotations.get(ANN__VIRTUAL) != null;
			
			Set<String> applicableConfigurations = null;
			List<String> annConfigurations = p.annotations.get(ANN__CONFIGURATIONS);
			if (annConfigurations != null) {
				applicableConfigurations = new LinkedHashSet<String>(annConfigurations);
			}
			
			processor.process(location, targetDirectory, createVirtualFolders, applicableConfigurations);
		}
	}
	
	protected static void processPathVariableArgument(List<AnnotatedParams> params, IPathVariableArgumentProcessor processor) {
		if (params == null) {
			return;
		}
		for (AnnotatedParams p : params) {
			// There has to be at least 2 parameters: the name and value
			if (p.params.size() < 2) {
				continue;
			}
			
			String name = p.params.get(0);
			String value = p.params.get(1);
			
			boolean isProjectScope = false;
			final List<String> annScope = p.annotations.get(ANN__SCOPE);
			if (annScope != null && annScope.size() == 1) {
				if (SCOPE__PROJECT.equals(annScope.get(0))) {
					isProjectScope = true;
				}
			}
			
			processor.process(name, value, isProjectScope);
		}
	}
	
	/**
	 * The type defaults to text and the context to workspace. Each is changed only when its
	 * annotation has exactly one value that matches a known name.
	 */
	protected static void processBuildVariableArgument(List<AnnotatedParams> params, IBuildVariableArgumentProcessor processor) {
		if (params == null) {
			return;
		}
		for (AnnotatedParams p : params) {
			// There has to be at least 2 parameters: the name and value
			if (p.params.size() < 2) {
				continue;
			}
			
			String name = p.params.get(0);
			String value = p.params.get(1);
			
			// Variable value type code: 1 = string, 3 = file, 5 = directory
			int type = ICdtVariable.VALUE_TEXT;
			final List<String> annType = p.annotations.get(ANN__TYPE);
			if (annType != null && annType.size() == 1) {
				if (TYPE__DIR.equals(annType.get(0))) {
					type = ICdtVariable.VALUE_PATH_DIR;
				} else if (TYPE__FILE.equals(annType.get(0))) {
					type = ICdtVariable.VALUE_PATH_FILE;
				}
			}
			// Variable context code: 5 = global, 4 = project, 3 = configuration
			int contextType = IBuildMacroProvider.CONTEXT_WORKSPACE;
			final List<String> annScope = p.annotations.get(ANN__SCOPE);
			if (annScope != null && annScope.size() == 1) {
				if (SCOPE__PROJECT.equals(annScope.get(0))) {
					contextType = IBuildMacroProvider.CONTEXT_PROJECT;
				} else if (SCOPE__CONFIGURATION.equals(annScope.get(0))) {
					contextType = IBuildMacroProvider.CONTEXT_CONFIGURATION;
				}
			}
			
			Set<String> applicableConfigurations = null;
			final List<String> annConfigurations = p.annotations.get(ANN__CONFIGURATIONS);
			if (annConfigurations != null) {
				applicableConfigurations = new LinkedHashSet<String>(annConfigurations);
			}
			
			processor.process(name, value, type, contextType, applicableConfigurations);
		}
	}
	
	// =========================================================================
	// Methods: Annotation Handling
	// =========================================================================
	protected static Map<String, List<String>> extractAnnotations(List<String> params) {
		final Map<String, List<String>> annotations = new LinkedHashMap<String, List<String>>();
		for (int i = 0; i < params.size(); i++) {
			final String param = params.get(i);
			if (param.startsWith(ANNOTATION_PREFIX)) {
				final List<String> paramAnnotations = new LinkedList<String>();
				while (isAnnotationAvailable(params, i)) {
					paramAnnotations.add(params.get(++i));
				}
				annotations.put(param, paramAnnotations);
			}
		}
		return annotations;
	}
	
	protected static List<String> removeAnnotations(List<String> params) {
		final List<String> newParams = new LinkedList<String>();
		for (String param : params) {
			if (param.startsWith(ANNOTATION_PREFIX)) {
				break;
			}
			param = unescape(param);
			newParams.add(param);
		}
		return newParams;
	}
	
	// =========================================================================
	// Methods: Private Static
	// =========================================================================
	private static boolean isParameterAvailable(String[] args, int argIndex) {
		// The next token counts only if it does not start with "-".
		return isParameterAvailable(args, argIndex, false);
	}
	
	private static boolean isParameterAvailable(String[] args, int argIndex, boolean ignoreParamPrefix) {
		// True when a next token exists and either the prefix check is skipped or that token does
		// not start with "-".
		if (argIndex < args.length-1 && (ignoreParamPrefix || !args[argIndex+1].startsWith(PARAM_PREFIX))) {
			return true;
		}
		return false;
	}
	
	private static boolean isAnnotationAvailable(List<String> params, int paramIndex) {
		// Stops at tokens starting with either "-" or "@", so an annotation's values end at the
		// next annotation or option.
		if (paramIndex < params.size()-1 && !params.get(paramIndex+1).startsWith(PARAM_PREFIX) && !params.get(paramIndex+1).startsWith(ANNOTATION_PREFIX)) {
			return true;
		}
		return false;
	}
	
	// =========================================================================
	// Methods: Protected
	// =========================================================================
	protected int getNumRequiredParameters(String arg) {
		return 0;
	}
	
	// =========================================================================
	// Methods: Private
	// =========================================================================
	private boolean parseArguments(String[] args, File containingArgsFile) {
		// An empty array, including one coming from an argument file with no tokens, requests
		// help.
		if (args.length == 0) {
			doPrintHelp = true;
		}
		
		// Tokens consumed as parameters are skipped by advancing i, so a key is made only for a
		// leading token or one starting with "-".
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			
			int i_dot = -1;
			if (arg.startsWith(PARAM_PREFIX)) {
				arg = mapLegacyArgument(arg);
				// For a dotted option such as -ccs.args, the entry keyed by the text before the
				// first dot is replaced with an empty list each time.
				i_dot = arg.indexOf('.');
				if (i_dot != -1) {
					String namespace = arg.substring(0, i_dot);
					// Make sure the target map is cleared
					this.args.put(namespace, new LinkedList<String>());
				}
			}
			
			// Without a following non-dash token, -ccs.args falls through and is stored like any
			// other option. When it is loaded, a failed file aborts all parsing.
			if (ARG__ARGS.equals(arg) && isParameterAvailable(args, i)) {
				if (!loadArgsFile(args[++i], containingArgsFile)) {
					return false;
				}
				continue;
			}
			
			// Parsing stops here; the tokens that follow are ignored.
			if (ARG__HELP.equals(arg)) {
				doPrintHelp = true;
				return true;
			}
			
			// The first map is registered lazily, and a new batch starts when the chosen delimiter
			// appears again in the current map. With delimiter -p, "-p a -x -p b" gives {-p=[a,
			// ;], -x=[]} and then {-p=[b, ;]}.
			if (this.isBatchMode) {
				if (this.batchModeArgs.isEmpty()) {
					this.batchModeArgs.add(this.args);
				}
				if (this.batchDelimiterArg == null && batchDelimiterArgs.contains(arg)) {
					this.batchDelimiterArg = arg;
				}
				if (this.batchDelimiterArg != null && this.batchDelimiterArg.equals(arg) && this.args.containsKey(arg)) {
					this.args = new LinkedHashMap<String, List<String>>();
					this.batchModeArgs.add(this.args);
				}
			}
			// A repeated option reuses its list, so the values from every occurrence build up in
			// order.
			List<String> params = this.args.get(arg);
			if (params == null) {
				this.args.put(arg, (params = new LinkedList<String>()));
			}
			
			int numRequiredParams = getNumRequiredParameters(arg);
			
			boolean hasParams = false;
			// Stops early if the tokens run out before numRequiredParams is reached.
			for (int j = 0; j < numRequiredParams && isParameterAvailable(args, i, true); j++) {
				params.add(args[++i]);
				hasParams = true;
			}
			while (isParameterAvailable(args, i)) {
				params.add(args[++i]);
				hasParams = true;
			}
			
			// Delimit lists of parameters with ;
			if (hasParams) {
				// A bare flag gets no marker, so its list stays empty and getListArg returns null
				// for it.
				params.add(PARAM_DELIMITER);
			}
		}
		
		return true;
	}
	
	private boolean loadArgsFile(String pathString, File referencingArgsFile) {
		List<String> args = new LinkedList<String>();
		IPath path = Path.fromOSString(pathString);
		// A relative path is first tried against the referencing file's folder. If that is not a
		// file, or there is no referencing file and the path is not a file relative to the working
		// directory, it is taken from the workspace location.
		if (!path.isAbsolute()) {
			if (  referencingArgsFile != null
			   && referencingArgsFile.getParentFile() != null) {
				path = Path.fromOSString(referencingArgsFile.getParentFile().getAbsolutePath())
				           .append(pathString);
			}
			if (!path.toFile().isFile()) {
				path = Platform.getLocation().append(pathString);
			}
		}
		File file = path.toFile();
		if (!file.isFile()) {
			printError(NLS.bind(AppsMessages.msg_badArgsFile, pathString));
			return false;
		}
		BufferedReader r = null;
		try {
			r = new BufferedReader(new FileReader(file));
			String line = null;
			while ((line=r.readLine()) != null) {
				// Skip lines that are comments
				if (line.matches("\\s*#.*")) {
					continue;
				}
				// Tokens from every line go into one list, so an option's parameters may continue
				// on the next line, but a quoted value cannot span lines.
				parseArgLine(line, args);
			}
		} catch (Exception x) {
			x.printStackTrace();
			return false;
		} finally {
			if (r != null) {
				try { r.close(); } catch (IOException e) {/*ignore*/}
			}
		}
		// The tokens are parsed into the current maps with this file as the reference, so nested
		// -ccs.args paths resolve against its folder.
		return parseArguments(args.toArray(new String[args.size()]), file);
	}
	
	/**
	 * Splits the line on whitespace and rejoins pieces from one with an odd count of unescaped
	 * quotes up to the next such piece, using single spaces. For example, -name "my  app" becomes
	 * [-name, my app]; an unclosed quote takes the rest of the line.
	 */
	private void parseArgLine(String line, List<String> args) {
		String[] tokens = line.split("\\s+");
		for (int i = 0 ; i < tokens.length; i++) {
			String token = tokens[i];
			token = token.trim();
			if (token.length() == 0) {
				continue;
			}
			
			if (countQuotes(token)%2 == 1) {
				StringBuilder sb = new StringBuilder(token);
				while (++i < tokens.length) {
					token = tokens[i];
					sb.append(" " + token);
					if (countQuotes(token)%2 == 1) {
						break;
					}
				}
				args.add(unescape(sb.toString()));
			} else {
				args.add(unescape(token));
			}
		}
	}
	
	/**
	 * Counts quote characters preceded by an even number of backslashes. For a\"b" the first quote
	 * has one backslash and is skipped, so the count is 1.
	 */
	private static int countQuotes(String s) {
		int i = -1;
		int count = 0;
		while ((i=s.indexOf(QUOTE, i+1)) != -1) {
			int nBackslashes = 0;
			for (int k = i-1; k >= 0 && s.charAt(k) == '\\'; k--) {
				nBackslashes++;
			}
			if (nBackslashes%2 == 0) {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * The outer quotes are stripped only when the value has exactly two unescaped quotes. Then \\
	 * becomes \, \" becomes ", \@ becomes @ and \! becomes !, in that order. For example, "a\"b"
	 * becomes a"b.
	 */
	private static String unescape(String s) {
		s = s.trim();
		if (s.startsWith(QUOTE) && s.endsWith(QUOTE) && countQuotes(s) == 2) {
			s = s.substring(1, s.length() - 1);
		}
		s = s.replaceAll("\\\\\\\\", "\\\\");
		s = s.replaceAll("\\\\\"", "\"");
		s = s.replaceAll("\\\\@", "@");
		s = s.replaceAll("\\\\!", "!");
		return s;
	}
	
	/**
	 * This is the current batch's map in batch mode.
	 */
	protected Map<String, List<String>> getArgs() {
		return args;
	}
	
	/**
	 * True when the option appeared, with or without values.
	 */
	protected boolean getFlagArg(String name) {
		return getArgs().containsKey(name);
	}
	
	/**
	 * The first alias with a non-empty list wins, and its first value is returned.
	 */
	protected String getStringArg(String... aliases) {
		for (String alias : aliases) {
			List<String> params = getArgs().get(alias);
			if (params != null && !params.isEmpty()) {
				return params.get(0);
			}
		}
		return null;
	}
	
	protected boolean getBooleanArg(String name, boolean defaultValue) {
		final String arg = getStringArg(name);
		if (arg == null) {
			return defaultValue;
		}
		// Any value other than "true", in any case, gives false.
		return Boolean.parseBoolean(arg);
	}
	
	protected IPath getPathArg(String name, boolean containsVariables) {
		return CTIProjectCoreUtils.asPath(getStringArg(name), containsVariables);
	}
	
	protected URI getURIArg(String name) {
		return CTIProjectCoreUtils.asURI(getStringArg(name));
	}
	
	/**
	 * Returns null when getURIArg gives null.
	 */
	protected IProjectTemplate.FileData getFileDataArg(String name, IProjectTemplate.FileData.Action action) {
		final URI arg = getURIArg(name);
		if (arg == null) {
			return null;
		}
		return new IProjectTemplate.FileData(arg, action);
	}
	
	/**
	 * Merges all occurrences and drops the ";" markers. It returns null, not an empty list, for an
	 * absent option or a bare flag.
	 */
	protected List<String> getListArg(String name) {
		List<String> params = getArgs().get(name);
		if (params == null || params.isEmpty()) {
			return null;
		}
		List<String> arg = new LinkedList<String>();
		for (String param : params) {
			if (!PARAM_DELIMITER.equals(param)) {
				arg.add(param);
			}
		}
		return arg;
	}
	
	protected Set<String> getSetArg(String name) {
		final List<String> arg = getListArg(name);
		if (arg == null) {
			return null;
		}
		// Duplicates are removed, and values keep the order in which they were first seen.
		return new LinkedHashSet<String>(arg);
	}
	
	/**
	 * Consecutive values across all occurrences are paired as key and path, so [a, p1, b, p2]
	 * gives {a=p1, b=p2}. An odd last value is dropped, and fewer than two values give null.
	 */
	protected Map<String, IPath> getPathMapArg(String name) {
		final List<String> arg = getListArg(name);
		if (arg == null || arg.size() < 2) {
			return null;
		}
		final Map<String, IPath> map = new LinkedHashMap<String, IPath>();
		for (int i = 0; i < arg.size()-1; i++) {
			String key = arg.get(i); i++;
			String value = arg.get(i);
			if (key == null || value == null) {
				continue;
			}
			map.put(key, Path.fromOSString(value));
		}
		return map;
	}
	
	protected List<AnnotatedParams> getAnnotatedListArg(String name) {
		List<String> allAnnotatedParams = getArgs().get(name);
		if (allAnnotatedParams == null || allAnnotatedParams.isEmpty()) {
			return null;
		}
		List<AnnotatedParams> arg = new LinkedList<AnnotatedParams>();
		List<String> annotatedParams = new LinkedList<String>();
		for (String param : allAnnotatedParams) {
			if (!PARAM_DELIMITER.equals(param)) {
				annotatedParams.add(param);
			} else if (!annotatedParams.isEmpty()) {
				arg.add(new AnnotatedParams(removeAnnotations(annotatedParams), extractAnnotations(annotatedParams)));
				annotatedParams = new LinkedList<String>();
			}
		}
		return arg;
	}
	
	protected void printHelp() {
		String command = "eclipse";
		// On Windows the usage line names the console launcher, eclipsec.
		if ("win32".equals( Platform.getOS())) {
			command = "eclipsec";
		}
		
		printLine();
		printLine(AppsMessages.lbl_usage);
		printLine(TAB + command + " -noSplash -data \"<workspace_dir>\"");
		printLine(TAB(2) + "-application " + getAppId());
		String[] argUsage = getArgUsage();
		if (argUsage != null) {
			for(String s : argUsage) {
				printLine(TAB(2) + s);
			}
		}
		
		printLine();
		printLine(AppsMessages.lbl_options);
		
		// An entry may hold several lines. Its leading whitespace, kept only if it is all
		// whitespace, is put back before every line after trimming, so "  -x\ndesc" prints both
		// lines with the same indent.
		String[] argListing = getArgListing();
		if (argListing != null) {
			for(String s : argListing) {
				String prefix = "";
				StringTokenizer st = new StringTokenizer(s, " \t");
				if (st.hasMoreTokens()) {
					prefix = s.substring(0, s.indexOf(st.nextToken()));
					if (!prefix.matches("\\s*")) {
						prefix = "";
					}
				}
				for(String l : s.trim().split("\n")) {
					printLine(TAB + prefix + l);
				}
			}
		}
		
		printLine();
		
		for(String s : ARG_LISTING) {
			printLine(TAB + s);
		}
		
		printLine();
	}
	
	protected static void printError(String msg) {
		printError(msg, null);
	}
	
	/**
	 * With a note, the error and note are framed by blank lines; without one, only the error line
	 * is printed.
	 */
	protected static void printError(String msg, String note) {
		if (note != null) {
			printLine();
		}
		printLine(AppsMessages.token_error + msg);
		if (note != null) {
			printNote(note);
			printLine();
		}
	}
	
	protected static void printWarning(String msg) {
		printWarning(msg, null);
	}
	
	protected static void printWarning(String msg, String note) {
		if (note != null) {
			printLine();
		}
		printLine(AppsMessages.token_warning + msg);
		if (note != null) {
			printNote(note);
			printLine();
		}
	}
	
	protected static void printNote(String msg) {
		printLine(AppsMessages.token_note + msg);
	}
	
	protected static void printLine() {
		System.out.println();
	}
	
	protected static void printLine(String msg) {
		System.out.println(msg);
	}
	
	/**
	 * The status is an error with code IStatus.OK and a fixed plugin id.
	 */
	protected static IStatus createErrorStatus(String msg, Throwable cause) {
		return new Status(IStatus.ERROR, "com.ti.ccstudio.project.core", IStatus.OK, msg, cause);
	}
	
	/**
	 * Children are deleted before their directory, since File.delete refuses a non-empty one. A
	 * missing file does nothing, and the first failure throws, leaving the rest of the tree in
	 * place.
	 */
	protected static void delete(File file) throws CoreException {
		if (!file.exists()){
			return;
		}
		if (file.isDirectory()){
			for (File child : file.listFiles()){
				delete(child);
			}
		}
		if (! file.delete())
			throw new CoreException(createErrorStatus(MessageFormat.format("Failed to delete file/directory '{0}'!", file.getPath()), null));
	}
	
	/**
	 * A count of zero or less gives an empty string.
	 */
	protected static String TAB (int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.append("\t");
		}
		return sb.toString();
	}
	
	/**
	 * Used only when every run succeeded; a subclass may override it to return another code.
	 */
	protected int getReturnCode() {
		return EXIT_OK;
	}
}
