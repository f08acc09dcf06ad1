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
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.osgi.util.NLS;

public class ProjectBuildApp extends BaseHeadlessApp {

    public static final String APP_ID = "com.ti.ccstudio.apps.buildProject"; //$NON-NLS-1$

    private static final String ARG__PROJECTS = "-ccs.projects"; //$NON-NLS-1$
    private static final String ARG__WORKSPACE = "-ccs.workspace"; //$NON-NLS-1$
    private static final String ARG__CONFIGURATION = "-ccs.configuration"; //$NON-NLS-1$
    private static final String ARG__BUILD_TYPE = "-ccs.buildType"; //$NON-NLS-1$
    private static final String ARG__LIST_ERRORS = "-ccs.listErrors"; //$NON-NLS-1$
    private static final String ARG__LIST_PROBLEMS = "-ccs.listProblems"; //$NON-NLS-1$
    private static final String ARG__AUTO_OPEN = "-ccs.autoOpen"; //$NON-NLS-1$
    private static final String ARG__AUTO_IMPORT = "-ccs.autoImport"; //$NON-NLS-1$
    private static final String ARG__CLEAN = "-ccs.clean"; //$NON-NLS-1$

    private static final String BUILD_TYPE__INCREMENTAL = "incremental"; //$NON-NLS-1$
    private static final String BUILD_TYPE__FULL = "full"; //$NON-NLS-1$
    private static final String BUILD_TYPE__CLEAN = "clean"; //$NON-NLS-1$

    private static final String ARG_USAGE =
        MessageFormat.format("({0} <name1>[ <name2>]* | {1}) [<options>]", ARG__PROJECTS, ARG__WORKSPACE); //$NON-NLS-1$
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

    private CommonHeadlessServiceCallback callback;

    private Set<String> projectNames;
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
        printLine();
        printLine("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%"); //$NON-NLS-1$
        printLine(NLS.bind(
            ProjectAppsMessages.build_msg_starting,
            GregorianCalendar.getInstance().getTime().toString()));
        printLine("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%"); //$NON-NLS-1$
        printLine();
    }

    /**
     * @throws CoreException
     * @see com.ti.ccstudio.apps.internal.BaseHeadlessApp#doRun()
     */
    @Override
    protected void doRun() throws CoreException {
        printLine("================================================================================"); //$NON-NLS-1$
        printLine(ProjectAppsMessages.build_msg_preprocessing);
        printLine();

        preprocessProjects();

        printLine();
        printLine("================================================================================"); //$NON-NLS-1$
        printLine(ProjectAppsMessages.build_msg_building);
        printLine();

        buildProjects();

        printLine();

        if (doListErrors || doListProblems) {
            printLine("================================================================================"); //$NON-NLS-1$
            printLine();

            listProblems(IMarker.SEVERITY_ERROR);

            printLine();

            if (doListProblems) {
                printLine("================================================================================"); //$NON-NLS-1$
                printLine();

                listProblems(IMarker.SEVERITY_WARNING);

                printLine();
            }
        }
    }

    /**
     * @see com.ti.ccstudio.apps.internal.BaseHeadlessApp#end()
     */
    @Override
    protected void end() {
        String message = null;

        if (callback != null && callback.hasErrors()) {
            message = ProjectAppsMessages.build_msg_failed;
        } else {
            int numberOfProjectsWithErrors = 0;

            try {
                if (projectsToBuild != null) {
                    // compute the number of projects with error markers
                    for (IProject project : projectsToBuild) {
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
                message = ProjectAppsMessages.build_msg_failed;
            }
        }

        printLine();
        printLine("================================================================================"); //$NON-NLS-1$

        if (message != null) {
            printLine(message);
        }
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
        return new String[] { ARG_USAGE };
    }

    /**
     * @see com.ti.ccstudio.apps.internal.BaseHeadlessApp#getArgListing()
     */
    @Override
    protected boolean processArgumentsPlaceholderNeverUsed() {
        return false;
    }
}
