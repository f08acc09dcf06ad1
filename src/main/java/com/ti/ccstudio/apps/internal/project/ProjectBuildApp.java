/*
 * Builds Eclipse workspace projects from the command line. processArguments stores the options in
 * fields, then doRun resolves the target projects (optionally importing project folders found
 * under the workspace location and opening closed projects), passes the open ones to
 * ProjectBuilder with the chosen build kind, and optionally prints error and warning markers per
 * project. end prints a summary line and getReturnCode yields EXIT_ERROR if the builder callback
 * reported errors or any built project holds an error marker. Both of those read callback and
 * projectsToBuild, which stay null until doRun reaches the matching step, so each one checks for
 * null first.
 */
package com.ti.ccstudio.apps.internal.project;

import com.ti.ccstudio.apps.internal.BaseHeadlessApp;
import com.ti.ccstudio.project.core.services.ProjectBuilder;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;

import java.io.File;
import java.io.FileFilter;
import java.text.MessageFormat;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;

public class ProjectBuildApp extends BaseHeadlessApp {

    /**
     * Identifier returned by getAppId.
     */
    public static final String APP_ID = "com.ti.ccstudio.apps.buildProject"; //$NON-NLS-1$

    private static final String ARG__PROJECTS = "-ccs.projects"; //$NON-NLS-1$
    private static final String ARG__WORKSPACE = "-ccs.workspace"; //$NON-NLS-1$
    private static final String ARG__CONFIGURATION = "-ccs.configuration"; //$NON-NLS-1$
    private static final String ARG__BUILD_TYPE = "-ccs.buildType"; //$NON-NLS-1$
    private static final String ARG__LIST_ERRORS = "-ccs.listErrors"; //$NON-NLS-1$
    private static final String ARG__LIST_PROBLEMS = "-ccs.listProblems"; //$NON-NLS-1$
    private static final String ARG__AUTO_OPEN = "-ccs.autoOpen"; //$NON-NLS-1$
    /**
     * Read in processArguments, but it is left out of ARG_USAGE and ARG_LISTING.
     */
    private static final String ARG__AUTO_IMPORT = "-ccs.autoImport"; //$NON-NLS-1$
    private static final String ARG__CLEAN = "-ccs.clean"; //$NON-NLS-1$

    /**
     * Only "full" and "clean" change the build kind in buildProjects; every other value, including
     * differently cased ones, results in an incremental build.
     */
    private static final String BUILD_TYPE__INCREMENTAL = "incremental"; //$NON-NLS-1$
    private static final String BUILD_TYPE__FULL = "full"; //$NON-NLS-1$
    private static final String BUILD_TYPE__CLEAN = "clean"; //$NON-NLS-1$

    /**
     * Expands to "(-ccs.projects <name1>[ <name2>]* | -ccs.workspace) [<options>]".
     */
    private static final String ARG_USAGE =
        MessageFormat.format("({0} <name1>[ <name2>]* | {1}) [<options>]", ARG__PROJECTS, ARG__WORKSPACE); //$NON-NLS-1$
    /**
     * Repeating triples of option syntax, tab-indented description and a "\t" spacer line (the
     * last option has no spacer). Building it during class initialization reads
     * ProjectAppsMessages, which forces that bundle to load first.
     */
    private static final String[] ARG_LISTING =
        { ARG__PROJECTS + " <name1>[ <name2>]*", //$NON-NLS-1$
            "\t" + ProjectAppsMessages.build_arg_projects, //$NON-NLS-1$
            "\t", //$NON-NLS-1$
            ARG__WORKSPACE, "\t" + ProjectAppsMessages.build_arg_workspace, //$NON-NLS-1$
            "\t", //$NON-NLS-1$
            ARG__CONFIGURATION + " <name>", "\t" + ProjectAppsMessages.build_arg_configuration, //$NON-NLS-1$ //$NON-NLS-2$
            "\t", //$NON-NLS-1$
            ARG__BUILD_TYPE + MessageFormat.format(" ({0} | {1} | {2})",
                BUILD_TYPE__INCREMENTAL, BUILD_TYPE__FULL, BUILD_TYPE__CLEAN), //$NON-NLS-1$
            "\t" + NLS.bind(ProjectAppsMessages.build_arg_buildType, BUILD_TYPE__INCREMENTAL), //$NON-NLS-1$
            "\t", //$NON-NLS-1$
            ARG__LIST_ERRORS, "\t" + ProjectAppsMessages.build_arg_listErrors, //$NON-NLS-1$
            "\t", //$NON-NLS-1$
            ARG__LIST_PROBLEMS, "\t" + ProjectAppsMessages.build_arg_listProblems, //$NON-NLS-1$
            "\t", //$NON-NLS-1$
            ARG__AUTO_OPEN, "\t" + ProjectAppsMessages.build_arg_autoOpen //$NON-NLS-1$
        };

    private ProjectBuilder.ProjectBuildCommand cmd;

    /**
     * Null until buildProjects runs; its hasErrors result decides the failure message in end and
     * the exit code.
     */
    private CommonHeadlessServiceCallback callback;

    /**
     * Null when -ccs.projects is absent; it is ignored whenever -ccs.workspace is set.
     */
    private Set<String> projectNames;
    private String configuration;
    private String buildType;
    private boolean doBuildWorkspace;
    private boolean doListErrors;
    private boolean doListProblems;
    private boolean doAutoImport; // not shown in the argument listing
    private boolean doAutoOpen;

    // record this for reporting error summaries and computing return codes
    private Set<IProject> projectsToBuild;

    /**
     * @see com.ti.ccstudio.apps.internal.BaseHeadlessApp#start()
     */
    @Override
    protected void start() {
        // Banner printed with the current local time bound into the starting message.
        printLine();
        printLine(HEADER_SEPARATOR);
        printLine(NLS.bind(
            ProjectAppsMessages.build_msg_starting,
            GregorianCalendar.getInstance().getTime().toString()));
        printLine(HEADER_SEPARATOR);
        printLine();
    }

    /**
     * @throws CoreException
     * @see com.ti.ccstudio.apps.internal.BaseHeadlessApp#doRun()
     */
    @Override
    protected void doRun() throws CoreException {
        printLine(MAJOR_SEPARATOR);
        printLine(ProjectAppsMessages.build_msg_preprocessing);
        printLine();

        // Has to come before buildProjects, which reads the projectsToBuild set filled here.
        preprocessProjects();

        printLine();
        printLine(MAJOR_SEPARATOR);
        printLine(ProjectAppsMessages.build_msg_building);
        printLine();

        buildProjects();

        printLine();

        // -ccs.listErrors prints only error markers; -ccs.listProblems prints errors and then
        // warnings, whether or not -ccs.listErrors is also given.
        if (doListErrors || doListProblems) {
            printLine(MAJOR_SEPARATOR);
            printLine();

            listProblems(IMarker.SEVERITY_ERROR);

            printLine();

            if (doListProblems) {
                printLine(MAJOR_SEPARATOR);
                printLine();

                listProblems(IMarker.SEVERITY_WARNING);

                printLine();
            }
        }
    }

    /**
     * Resolves the projects to build, importing and opening them first if asked to.
     *
     * @throws CoreException
     */
    private void preprocessProjects() throws CoreException {
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        IWorkspaceRoot root = workspace.getRoot();

        if (doAutoImport) {
            // import the project folders of the workspace folder that the workspace does not know yet
            File[] folders = root.getLocation().toFile().listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return new File(file, ".project").isFile(); //$NON-NLS-1$
                }
            });
            for (File folder : folders) {
                IPath descriptionPath = Path.fromOSString(folder.getAbsolutePath()).append(".project"); //$NON-NLS-1$
                // The project takes the name stored in its .project description rather than the
                // folder name.
                IProjectDescription description = workspace.loadProjectDescription(descriptionPath);
                IProject project = root.getProject(description.getName());
                // Names the workspace already knows are skipped, so existing projects are neither
                // re-created nor reopened here; new ones are opened right away.
                if (!project.exists()) {
                    project.create(description, null);
                    project.open(null);
                }
            }
        }

        // Keeps the order given and drops duplicate names, so each project is built and reported
        // once.
        Set<IProject> projects = new LinkedHashSet<IProject>();
        // The whole-workspace flag wins when both selection options are given.
        if (doBuildWorkspace) {
            for (IProject project : root.getProjects()) {
                projects.add(project);
            }
        } else {
            for (String projectName : projectNames) {
                IProject project = root.getProject(projectName);
                if (!project.exists()) {
                    // A name not found in the workspace is reported and skipped, and the rest
                    // still build.
                    printError(NLS.bind(ProjectAppsMessages.build_msg_projectNotFound, projectName),
                        ProjectAppsMessages.build_note_projectNotFound);
                    continue;
                }
                projects.add(project);
            }
        }

        projectsToBuild = new LinkedHashSet<IProject>();
        for (IProject project : projects) {
            // Closed projects are opened only with -ccs.autoOpen; any that remain closed are left
            // out, so they are neither built nor counted in the summary total.
            if (!project.isOpen() && doAutoOpen) {
                project.open(null);
            }
            if (project.isOpen()) {
                projectsToBuild.add(project);
            }
        }
    }

    /**
     * Builds the projects.
     *
     * @throws CoreException
     */
    private void buildProjects() throws CoreException {
        // Maps the type string to a builder kind, e.g. "clean" gives CLEAN_BUILD and "Full" gives
        // INCREMENTAL_BUILD because equals is case-sensitive.
        int buildKind = IncrementalProjectBuilder.INCREMENTAL_BUILD;
        if (BUILD_TYPE__FULL.equals(buildType)) {
            buildKind = IncrementalProjectBuilder.FULL_BUILD;
        } else if (BUILD_TYPE__CLEAN.equals(buildType)) {
            buildKind = IncrementalProjectBuilder.CLEAN_BUILD;
        }

        // Created fresh for this run so that end and getReturnCode can read the builder's error
        // state afterwards.
        callback = new CommonHeadlessServiceCallback();
        cmd = new ProjectBuilder.ProjectBuildCommand(projectsToBuild, configuration, buildKind);
        ProjectBuilder.INSTANCE.buildProjects(cmd, callback);
    }

    /**
     * Lists the problems of the given severity of each project built.
     *
     * @param severity {@link IMarker#SEVERITY_ERROR} or {@link IMarker#SEVERITY_WARNING}
     * @throws CoreException
     */
    private void listProblems(int severity) throws CoreException {
        for (IProject project : projectsToBuild) {
            List<IMarker> markers = ProjectCoreUtils.findProblemMarkers(project, severity);
            // Binds the project name and marker count into the error or warning summary pattern,
            // matching the severity passed in.
            printLine(NLS.bind(
                (severity == IMarker.SEVERITY_ERROR) ? ProjectAppsMessages.build_msg_errorSummary
                    : ProjectAppsMessages.build_msg_warningSummary,
                project.getName(), markers.size()));
            for (IMarker marker : markers) {
                printLine("\t" + composeMarkerSummary(marker)); //$NON-NLS-1$
            }
        }
    }

    /**
     * @param marker a problem marker
     * @return a one-line summary of the marker: its resource, line and message
     */
    public static String composeMarkerSummary(IMarker marker) {
        // -1 marks a marker without a line number, so it gives "/proj/main.c: msg" instead of
        // "/proj/main.c:12: msg"; a missing message becomes empty text.
        int line = marker.getAttribute(IMarker.LINE_NUMBER, -1);
        return marker.getResource().getFullPath() + ((line >= 0) ? ":" + line : "") + ": " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            + marker.getAttribute(IMarker.MESSAGE, ""); //$NON-NLS-1$
    }

    /**
     * @see com.ti.ccstudio.apps.internal.BaseHeadlessApp#end()
     */
    @Override
    protected void end() {
        // Stays null when there were no builder errors and projectsToBuild was never set, in which
        // case only the separator is printed.
        String message = null;

        if (callback != null && callback.hasErrors()) {
            message = ProjectAppsMessages.build_msg_failed;
        } else {
            int numberOfProjectsWithErrors = 0;

            try {
                if (projectsToBuild != null) {
                    // compute the number of projects with error markers
                    for (IProject project : projectsToBuild) {
                        // Including subtypes at infinite depth finds any problem marker on the
                        // project or its members, so a single error anywhere counts the project
                        // once.
                        if (project.findMaxProblemSeverity(IMarker.PROBLEM, true,
                            IResource.DEPTH_INFINITE) == IMarker.SEVERITY_ERROR) {
                            numberOfProjectsWithErrors++;
                        }
                    }

                    // create the summary message
                    message = NLS.bind(ProjectAppsMessages.build_msg_complete, numberOfProjectsWithErrors,
                        projectsToBuild.size());
                }
            } catch (CoreException e) {
                // If the marker query fails, the failure message is printed instead of a partial
                // count.
                message = ProjectAppsMessages.build_msg_failed;
            }
        }

        printLine();
        printLine(MAJOR_SEPARATOR);

        if (message != null) {
            printLine(message);
        }
    }

    /**
     * @see com.ti.ccstudio.apps.internal.BaseHeadlessApp#processArguments()
     */
    @Override
    protected boolean processArguments() {
        projectNames = getSetArg(ARG__PROJECTS);
        doBuildWorkspace = getFlagArg(ARG__WORKSPACE);
        configuration = getStringArg(ARG__CONFIGURATION);
        buildType = getStringArg(ARG__BUILD_TYPE);
        // Defaults to incremental when no type is given.
        if (buildType == null) {
            buildType = BUILD_TYPE__INCREMENTAL;
        }
        doListErrors = getFlagArg(ARG__LIST_ERRORS);
        doListProblems = getFlagArg(ARG__LIST_PROBLEMS);
        doAutoOpen = getFlagArg(ARG__AUTO_OPEN);
        doAutoImport = getFlagArg(ARG__AUTO_IMPORT);

        // False only when neither -ccs.projects nor -ccs.workspace was supplied.
        return (projectNames != null) || doBuildWorkspace;
    }

    /**
     * @see com.ti.ccstudio.apps.internal.BaseHeadlessApp#getReturnCode()
     */
    @Override
    protected int getReturnCode() {
        // A null projectsToBuild means preprocessing never finished, which counts as failure.
        if ((callback != null && callback.hasErrors()) || projectsToBuild == null) {
            return EXIT_ERROR;
        }
        try {
            // Stops at the first project holding an error marker, and a failed marker query also
            // yields EXIT_ERROR.
            for (IProject project : projectsToBuild) {
                if (project.findMaxProblemSeverity(IMarker.PROBLEM, true,
                    IResource.DEPTH_INFINITE) == IMarker.SEVERITY_ERROR) {
                    return EXIT_ERROR;
                }
            }
        } catch (CoreException e) {
            return EXIT_ERROR;
        }
        return EXIT_OK;
    }

    /**
     * @see com.ti.ccstudio.apps.internal.BaseHeadlessApp#getAppId()
     */
    @Override
    protected String getAppId() {
        return APP_ID;
    }

    /**
     * @see com.ti.ccstudio.apps.internal.BaseHeadlessApp#getArgUsage()
     */
    @Override
    protected String[] getArgUsage() {
        // A single usage form that covers both ways of selecting projects.
        return new String[] { ARG_USAGE };
    }

    /**
     * @see com.ti.ccstudio.apps.internal.BaseHeadlessApp#getArgListing()
     */
    @Override
    protected String[] getArgListing() {
        // Returns the shared static array rather than a copy.
        return ARG_LISTING;
    }
}
