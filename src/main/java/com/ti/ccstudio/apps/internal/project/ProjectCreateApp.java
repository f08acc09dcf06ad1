/*
 * Implements a headless command-line application that creates one project, either from a project
 * spec file or from a name plus a device, and can build it afterwards. processArguments reads the
 * command line into a single creation command held in cmd. validateArguments then checks that
 * command, clears or rejects existing resources, resolves products and can print build-option
 * listings. doRun passes the command to the project creator, end starts the optional build, and
 * getReturnCode turns the two callbacks' recorded errors and the project's problem markers into an
 * exit code. Pluggable participants can add argument arities, legacy-name mappings, argument
 * handling, validation, listed tools and help text. Every step after argument processing reads
 * cmd, so processArguments must fill it first.
 */
package com.ti.ccstudio.apps.internal.project;

import com.ti.ccstudio.apps.internal.BaseHeadlessApp;
import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.ccstudio.project.core.services.ProjectBuilder;
import com.ti.ccstudio.project.core.services.ProjectCreator;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.core.ICommonTypes.Endianness;
import com.ti.common.core.ICommonTypes.OutputFormat;
import com.ti.common.core.ICommonTypes.ToolChain;
import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.OutputTypeReference;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.CommonProjectCorePlugin;
import com.ti.common.project.core.internal.services.AHeadlessProjectCreationParticipant;
import com.ti.common.project.core.internal.templates.ProjectTemplateCollection;
import com.ti.common.project.core.internal.templates.ProjectTemplateCollection.IProjectTemplateCollectionVisitor;
import com.ti.common.project.core.products.IProduct;
import com.ti.common.project.core.products.IProductType;
import com.ti.common.project.core.products.ProductDiscoveryManager;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.templates.IProjectTemplate;
import com.ti.common.project.core.templates.ProjectTemplateGroup;
import com.ti.common.project.core.templates.ProjectTemplateReference;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.File;
import java.net.URI;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Stack;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionApplicability;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;

/**
 * Keeps the state of one run in instance fields: the creation command, the listing and overwrite
 * choices, the created project, the participant set and the two service callbacks. Public argument
 * names are the current interface. The private deprecated names are still read in processArguments
 * and listed in the help text with a pointer to their replacement.
 */
@SuppressWarnings("nls")
public class ProjectCreateApp extends BaseHeadlessApp
{

    // ~~~ Application Constants ~~~

    public static final String APP_ID = "com.ti.ccstudio.apps.createProject"; //$NON-NLS-1$

    // ~~~ Arguments ~~~

    public static final String ARG__PROJECT_SPEC         = "-ccs.projectSpec";  //$NON-NLS-1$
    /**
     * Used as the project name and as the workspace member that validateArguments checks for an
     * existing resource. Argument processing stops with false only when both this and the spec
     * file argument are absent.
     */
    public static final String ARG__NAME                 = "-ccs.name";         //$NON-NLS-1$
    /**
     * When given, this folder is the one validateArguments checks and may delete. Otherwise the
     * folder checked is the workspace root location with the project name appended.
     */
    public static final String ARG__LOCATION             = "-ccs.location";     //$NON-NLS-1$
    /**
     * Parsed with OutputTypeReference.fromString. The deprecated kind argument is consulted only
     * when the parsed output type is still null.
     */
    public static final String ARG__OUTPUT_TYPE          = "-ccs.outputType";   //$NON-NLS-1$
    public static final String ARG__DEVICE               = "-ccs.device";       //$NON-NLS-1$
    public static final String ARG__ENDIANNESS           = "-ccs.endianness";   //$NON-NLS-1$
    public static final String ARG__TOOL_CHAIN           = "-ccs.toolChain";    //$NON-NLS-1$
    /**
     * Read together with the deprecated code generation tool version name in one getStringArg
     * call, then parsed into a Version.
     */
    public static final String ARG__TOOL_VERSION         = "-ccs.toolVersion";  //$NON-NLS-1$
    public static final String ARG__OUTPUT_FORMAT        = "-ccs.outputFormat"; //$NON-NLS-1$
    /**
     * Its value is a semicolon-separated list of product type ids, each optionally followed by a
     * colon and a version. It is parsed in validateArguments, and an older products argument name
     * is read when this one is absent.
     */
    public static final String ARG__PRODUCTS             = "-ccs.products";     //$NON-NLS-1$
    /**
     * The linker command file is attached with the COPY action, while the runtime support library
     * argument below uses LINK.
     */
    public static final String ARG__CMD                  = "-ccs.cmd";          //$NON-NLS-1$
    /**
     * Attached to the command with the LINK file action.
     */
    public static final String ARG__RTS                  = "-ccs.rts";          //$NON-NLS-1$
    /**
     * Read as a set, so repeated names collapse to one entry.
     */
    public static final String ARG__CONFIGURATIONS       = "-ccs.configurations";       //$NON-NLS-1$
    /**
     * Passed through as a plain string and not checked against the configuration names here.
     */
    public static final String ARG__DEFAULT_CONFIGURATION= "-ccs.defaultConfiguration"; //$NON-NLS-1$
    /**
     * Read as a set of referenced project names.
     */
    public static final String ARG__REFERENCES           = "-ccs.references";           //$NON-NLS-1$
    public static final String ARG__ARTIFACT_NAME        = "-ccs.artifactName";         //$NON-NLS-1$
    public static final String ARG__ARTIFACT_EXTENSION   = "-ccs.artifactExtension";    //$NON-NLS-1$
    /**
     * A flag that makes validateArguments print the visible options of the applicable tools and
     * then stop with false.
     */
    public static final String ARG__LIST_BUILD_OPTIONS   = "-ccs.listBuildOptions";     //$NON-NLS-1$
    /**
     * Declared to take one required parameter, the option string. The optional annotations for
     * prepending, files, folders and configurations follow it.
     */
    public static final String ARG__SET_COMPILER_OPTIONS = "-ccs.setCompilerOptions";   //$NON-NLS-1$
    /**
     * Takes the same single parameter and annotations as the compiler options argument. The file
     * and folder sets are passed through to the command unchanged.
     */
    public static final String ARG__SET_LINKER_OPTIONS   = "-ccs.setLinkerOptions";     //$NON-NLS-1$
    public static final String ARG__SET_HEX_OPTIONS      = "-ccs.setHexOptions";        //$NON-NLS-1$
    public static final String ARG__SET_OBJCOPY_OPTIONS  = "-ccs.setObjcopyOptions";    //$NON-NLS-1$
    public static final String ARG__SET_SYSCONFIG_OPTIONS = "-ccs.setSysConfigOptions"; //$NON-NLS-1$
    /**
     * This and the next two flags can only switch a tool on. When a flag is absent the command
     * keeps whatever default it already had.
     */
    public static final String ARG__ENABLE_HEX_TOOL      = "-ccs.enableHexTool";        //$NON-NLS-1$
    public static final String ARG__ENABLE_OBJCOPY_TOOL  = "-ccs.enableObjcopyTool";    //$NON-NLS-1$
    public static final String ARG__ENABLE_SYSCONFIG_TOOL= "-ccs.enableSysConfigTool";  //$NON-NLS-1$
    public static final String ARG__SET_PRE_BUILD_STEP   = "-ccs.setPreBuildStep";      //$NON-NLS-1$
    public static final String ARG__SET_POST_BUILD_STEP  = "-ccs.setPostBuildStep";     //$NON-NLS-1$
    /**
     * Each occurrence is routed to cmd.copyFile. The virtual-folder annotation that the link
     * variant accepts is ignored here.
     */
    public static final String ARG__COPY_FILE            = "-ccs.copyFile";       //$NON-NLS-1$
    /**
     * Each occurrence is routed to cmd.linkFile together with the virtual-folder choice and the
     * applicable configurations.
     */
    public static final String ARG__LINK_FILE            = "-ccs.linkFile";       //$NON-NLS-1$
    /**
     * Parsed by the base class's path-variable processor, which hands back a name, a value and
     * whether the scope is the project.
     */
    public static final String ARG__DEFINE_PATH_VARIABLE = "-ccs.definePathVariable";    //$NON-NLS-1$
    /**
     * Parsed into a name, a value, a type, a context type and the applicable configurations, then
     * passed to cmd.defineBuildVariable.
     */
    public static final String ARG__DEFINE_BUILD_VARIABLE= "-ccs.defineBuildVariable";   //$NON-NLS-1$

    /**
     * Read with getBooleanArg, with true passed as the second argument.
     */
    public static final String ARG__AUTO_GENERATE_MAKEFILES = "-ccs.autoGenerateMakefiles";  //$NON-NLS-1$
    /**
     * Read with getPathArg using true as the second argument, unlike the location argument, which
     * passes false.
     */
    public static final String ARG__BUILD_LOCATION          = "-ccs.buildLocation";           //$NON-NLS-1$
    public static final String ARG__BUILD_COMMAND           = "-ccs.buildCommand";            //$NON-NLS-1$
    /**
     * Given one required parameter in getNumRequiredParameters and stored as a set, so identical
     * flag strings are kept only once.
     */
    public static final String ARG__BUILD_COMMAND_FLAGS     = "-ccs.buildCommandFlags";       //$NON-NLS-1$
    public static final String ARG__BUILD_TARGET            = "-ccs.buildTarget";             //$NON-NLS-1$
    public static final String ARG__CLEAN_TARGET            = "-ccs.cleanTarget";             //$NON-NLS-1$

    /**
     * When the creator rejects this id, callback code 4 prints the whole template tree so the user
     * can pick a valid id.
     */
    public static final String ARG__TEMPLATE                     = "-ccs.template";                     //$NON-NLS-1$
    public static final String ARG__IGNORE_DEFAULT_DEVICE_SETTINGS = "-ccs.ignoreDefaultDeviceSettings";    //$NON-NLS-1$
    /**
     * A flag copied straight into the command, as is the device-settings flag above it.
     */
    public static final String ARG__IGNORE_DEFAULT_CCS_SETTINGS    = "-ccs.ignoreDefaultCCSSettings";       //$NON-NLS-1$

    /**
     * Accepts full or keep. full deletes an existing workspace project and its folder. keep
     * accepts an existing folder but still fails on an existing workspace member. Any other value,
     * or none, fails on either.
     */
    public static final String ARG__OVERWRITE = "-ccs.overwrite"; //$NON-NLS-1$
    /**
     * When set, end builds the created project, and getReturnCode also reports build errors and
     * error markers.
     */
    public static final String ARG__AUTO_BUILD = "-ccs.autoBuild"; //$NON-NLS-1$

    // ~~~ Deprecated Arguments ~~~

    private static final String ARG__KIND                    = "-ccs.kind";                 //$NON-NLS-1$
    /**
     * Deprecated name for the tool version, passed as a second name to the same getStringArg call.
     */
    private static final String ARG__CGT_VERSION             = "-ccs.cgtVersion";           //$NON-NLS-1$
    /**
     * Deprecated flag that prints the same tool listing as the build options flag but shows option
     * ids and enumerated ids instead of command-line switches.
     */
    private static final String ARG__LIST_BUILD_OPTION_IDS   = "-ccs.listBuildOptionIDs";   //$NON-NLS-1$
    /**
     * Takes two required parameters, an option id and a value, and is forwarded to
     * cmd.setBuildOption.
     */
    private static final String ARG__SET_BUILD_OPTION        = "-ccs.setBuildOption";       //$NON-NLS-1$
    /**
     * Parsed exactly like the build-variable argument but sent to cmd.defineBuildMacro.
     */
    private static final String ARG__DEFINE_MACRO            = "-ccs.defineMacro";          //$NON-NLS-1$

    // ~~~ Internal ~~~

    private static final String OVERWRITE__FULL = "full"; //$NON-NLS-1$
    /**
     * With keep, an existing project folder is left in place rather than being reported as an
     * error.
     */
    private static final String OVERWRITE__KEEP = "keep"; //$NON-NLS-1$

    /**
     * Formats to the text "(-ccs.projectSpec < file> | -ccs.name <name> -ccs.device <id>)
     * [<options>]", the one-line usage returned by getArgUsage.
     */
    private static final String            ARG_USAGE   = MessageFormat.format("({0} < file> | {1} <name> {2} <id>) [<options>]", ARG__PROJECT_SPEC, ARG__NAME, ARG__DEVICE); //$NON-NLS-1$

    /**
     * The help text is laid out as consecutive groups: a syntax line, a tab-indented description
     * and a tab spacer. Deprecated entries insert a deprecation notice before the spacer, and the
     * final entry has none. Some syntax lines are built with MessageFormat, so the listed choices
     * come from the enum and constant values.
     */
    private static final String[]          ARG_LISTING = new String[] {
        ARG__PROJECT_SPEC + " \"< file>\"",   "\t" + ProjectAppsMessages.create_arg_projectSpec, "\t", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        ARG__NAME         + " <name>",        "\t" + ProjectAppsMessages.create_arg_name,        "\t", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        ARG__LOCATION     + " \"<dir>\"",     "\t" + ProjectAppsMessages.create_arg_location,    "\t", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        ARG__OUTPUT_TYPE  + MessageFormat.format(" ({0} | {1})", OutputType.EXECUTABLE, OutputType.STATIC_LIBRARY),                                                                //$NON-NLS-1$
        "\t" + NLS.bind(ProjectAppsMessages.create_arg_outputType, OutputType.EXECUTABLE), "\t",                                                                                    //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        ARG__DEVICE             + " <id>",                         "\t" + ProjectAppsMessages.create_arg_device,        "\t", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        ARG__ENDIANNESS         + " <name>",                       "\t" + ProjectAppsMessages.create_arg_endianness,    "\t", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        ARG__TOOL_CHAIN         + " (TI | TICLANG | GNU)",         "\t" + ProjectAppsMessages.create_arg_toolChain,     "\t", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        ARG__TOOL_VERSION       + " <version>",                    "\t" + ProjectAppsMessages.create_arg_toolVersion,   "\t", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        ARG__OUTPUT_FORMAT      + MessageFormat.format(" ({0} | {1})", OutputFormat.COFF, OutputFormat.ELF),                                        //$NON-NLS-1$
        "\t" + NLS.bind(ProjectAppsMessages.create_arg_outputFormat, OutputFormat.COFF),    "\t",                                                   //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        ARG__PRODUCTS                              + " \"[<id>[:<version>];]+\"",              "\t" + ProjectAppsMessages.create_arg_products,             "\t", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        ARG__CMD                                   + " \"< file>\"",                           "\t" + ProjectAppsMessages.create_arg_cmd,                  "\t", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        ARG__RTS                                   + " \"< file>\"",                           "\t" + ProjectAppsMessages.create_arg_rts,                  "\t", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        ARG__CONFIGURATIONS                        + " <name1>[ <name2>]*",                    "\t" + ProjectAppsMessages.create_arg_configurations,       "\t", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        ARG__DEFAULT_CONFIGURATION                 + " <name>",                                "\t" + ProjectAppsMessages.create_arg_defaultConfiguration, "\t", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        ARG__REFERENCES                            + " <name1>[ <name2>]*",                    "\t" + ProjectAppsMessages.create_arg_references,           "\t", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        ARG__ARTIFACT_NAME                         + " <name>",                                "\t" + ProjectAppsMessages.create_arg_artifactName,         "\t", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        ARG__ARTIFACT_EXTENSION                    + " <ext>",                                 "\t" + NLS.bind(ProjectAppsMessages.create_arg_artifactExtension, ARG__OUTPUT_TYPE),     "\t", //$NON-NLS-1$ // $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$

        ARG__LIST_BUILD_OPTIONS                    ,                                           "\t" + ProjectAppsMessages.create_arg_listBuildOptions,         "\t", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        ARG__SET_COMPILER_OPTIONS                  + " \"<options>\" [@prepend] [@files [\"<path>\" ]+] [@folders [\"<path>\" ]+] [@configurations [<name> ]+]", "\t" + ProjectAppsMessages.create_arg_setCompilerOptions, "\t", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        ARG__SET_LINKER_OPTIONS                    + " \"<options>\" [@prepend] [@configurations [<name> ]+]",  "\t" + NLS.bind(ProjectAppsMessages.create_arg_setLinkerOptions, ARG__SET_COMPILER_OPTIONS),                             "\t", //$NON-NLS-1$ // $NON-NLS-2$ $NON-NLS-3$
        ARG__SET_HEX_OPTIONS                       + " \"<options>\" [@prepend] [@configurations [<name> ]+]",  "\t" + NLS.bind(ProjectAppsMessages.create_arg_setHexOptions, ARG__SET_COMPILER_OPTIONS, ARG__ENABLE_HEX_TOOL),        "\t", //$NON-NLS-1$ // $NON-NLS-2$ $NON-NLS-3$
        ARG__SET_OBJCOPY_OPTIONS                   + " \"<options>\" [@prepend] [@configurations [<name> ]+]",  "\t" + NLS.bind(ProjectAppsMessages.create_arg_setObjcopyOptions, ARG__SET_COMPILER_OPTIONS, ARG__ENABLE_OBJCOPY_TOOL),     "\t", //$NON-NLS-1$ // $NON-NLS-2$ $NON-NLS-3$
        ARG__SET_SYSCONFIG_OPTIONS                 + " \"<options>\" [@prepend] [@configurations [<name> ]+]",  "\t" + NLS.bind(ProjectAppsMessages.create_arg_setSysConfigOptions, ARG__SET_COMPILER_OPTIONS, ARG__ENABLE_SYSCONFIG_TOOL),"\t", //$NON-NLS-1$ // $NON-NLS-2$ $NON-NLS-3$
        ARG__ENABLE_HEX_TOOL                       ,                                           "\t" + ProjectAppsMessages.create_arg_enableHexTool, "\t",   //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        ARG__ENABLE_OBJCOPY_TOOL                   ,                                           "\t" + ProjectAppsMessages.create_arg_enableObjcopyTool, "\t",   //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        ARG__ENABLE_SYSCONFIG_TOOL                 ,                                           "\t" + ProjectAppsMessages.create_arg_enableSysConfigTool, "\t",   //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        ARG__SET_PRE_BUILD_STEP                    + " \"<command>\" [@configurations [<name> ]+]",     "\t" + ProjectAppsMessages.create_arg_setPreBuildStep,           "\t", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        ARG__SET_POST_BUILD_STEP                   + " \"<command>\" [@configurations [<name> ]+]",     "\t" + ProjectAppsMessages.create_arg_setPostBuildStep,          "\t", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        ARG__COPY_FILE                             + " \"< file>\" [@dir \"<dir>\"] [@configurations [<name> ]+]",      "\t" + ProjectAppsMessages.create_arg_copyFile                  , "\t", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        ARG__LINK_FILE                             + " \"< file>\" [@dir \"<dir>\" [@virtual]] [@configurations [<name> ]+]",      "\t" + ProjectAppsMessages.create_arg_linkFile                  , "\t", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        ARG__DEFINE_PATH_VARIABLE                  + " <name> <value> [@scope (global|project)]",                             "\t" + ProjectAppsMessages.create_arg_definePathVariable,         "\t", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        ARG__DEFINE_BUILD_VARIABLE                 + " <name> <value> [@type (string|dir|file)] [@scope (global|project|configuration)] [@configurations [<name> ]+]",      "\t" + ProjectAppsMessages.create_arg_defineBuildVariable, "\t",   //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        ARG__AUTO_GENERATE_MAKEFILES               + " (true|false)",                            "\t" + ProjectAppsMessages.create_arg_autoGenerateMakefiles,      "\t", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        ARG__BUILD_LOCATION                        + " \"<path>\"",                              "\t" + NLS.bind(ProjectAppsMessages.create_arg_buildLocation, ARG__AUTO_GENERATE_MAKEFILES),         "\t", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ // $NON-NLS-4$
        ARG__BUILD_COMMAND                         + " \"<path>\"",                              "\t" + ProjectAppsMessages.create_arg_buildCommand,               "\t", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        ARG__BUILD_COMMAND_FLAGS                   + " \"<flags>\"",                             "\t" + ProjectAppsMessages.create_arg_buildCommandFlags,          "\t", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        ARG__BUILD_TARGET                          + " <name>",                                  "\t" + ProjectAppsMessages.create_arg_buildTarget,                "\t", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        ARG__CLEAN_TARGET                          + " <name>",                                  "\t" + ProjectAppsMessages.create_arg_cleanTarget,                "\t", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

        ARG__TEMPLATE                              + " <id>",                                "\t" + ProjectAppsMessages.create_arg_template,                     "\t", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        ARG__IGNORE_DEFAULT_DEVICE_SETTINGS        ,                                         "\t" + ProjectAppsMessages.create_arg_ignoreDefaultDeviceSettings, "\t", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        ARG__IGNORE_DEFAULT_CCS_SETTINGS           ,                                         "\t" + ProjectAppsMessages.create_arg_ignoreDefaultCCSSettings, "\t", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        ARG__OVERWRITE                             + MessageFormat.format(" ({0} | {1})", OVERWRITE__FULL, OVERWRITE__KEEP),  //$NON-NLS-1$
        "\t" + NLS.bind(ProjectAppsMessages.create_arg_overwrite, OVERWRITE__FULL, OVERWRITE__KEEP), "\t",  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        ARG__AUTO_BUILD                            , "\t" + ProjectAppsMessages.arg_autoBuild, "\t", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

        ARG__KIND                + " <id>",                 "\t" + ProjectAppsMessages.create_arg_kind, "\t" + NLS.bind(ProjectAppsMessages.arg_deprecated, ARG__OUTPUT_TYPE), "\t", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        ARG__LIST_BUILD_OPTION_IDS                              , "\t" + ProjectAppsMessages.create_arg_listBuildOptionIDs, "\t" + NLS.bind(ProjectAppsMessages.arg_deprecated, ARG__LIST_BUILD_OPTIONS), "\t", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        ARG__SET_BUILD_OPTION    + " <id> \"<value>\" [@prepend] [@configurations <name1>[ <name2>]*]", "\t" + ProjectAppsMessages.create_arg_setBuildOption, "\t" + NLS.bind(ProjectAppsMessages.arg_deprecated, ARG__SET_COMPILER_OPTIONS + '/' + ARG__SET_LINKER_OPTIONS), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    };

    // ~~~ Attributes ~~~

    private ProjectCreator.CCSProjectCreationCommand cmd;

    /**
     * Set from the build options flag. validateArguments checks it before the id-listing flag, so
     * when both are given only this listing is printed.
     */
    private boolean doListBuildOptions;
    private boolean doListBuildOptionIDs;
    /**
     * Raw overwrite value. It stays null when the argument is absent, and then existing resources
     * are reported as errors.
     */
    private String  overwrite;
    private boolean autoBuild;

    /**
     * Set by doRun to whatever the creator returns. end and getReturnCode check both that it is
     * non-null and that it exists before trusting it.
     */
    private IProject createdProject;

    /**
     * Filled in the constructor so arity, legacy-name and help queries can reach participants.
     * processArguments replaces it with a new set from the plug-in, and from then on later steps
     * use that new set.
     */
    private Set<AHeadlessProjectCreationParticipant> participants;

    /**
     * Callback handed to the creator, to cmd.validate and to participants. getReturnCode reads its
     * error state to decide whether creation succeeded.
     */
    private final CommonHeadlessServiceCallback callback_create =
        new CommonHeadlessServiceCallback() {
            // Picks a print format from the error code: -1 carries a Throwable, 1 to 4 add a list
            // of valid choices, and any other code prints only the message.
            @Override
            protected void doHandleError(String msg, int code, Object... args) {
                switch( code )
                {
                    case -1: {
                        // For code -1 the first extra argument must be a Throwable; another type
                        // would make this cast fail.
                        Throwable ex = (Throwable)args[0];
                        ex.printStackTrace();
                        printLine();
                    } break;
                    // Prints every device of every ISA family, grouped by family name under a
                    // tab-indented family heading.
                    case 1: { // unknown device
                        printError(msg, ProjectAppsMessages.create_msg_badDevice);
                        for( ISAFamily isaFamily : ISAFamily.getInstances() ) {
                            printLine("\t" + NLS.bind(ProjectAppsMessages.lbl_deviceFamily, isaFamily.getName())); //$NON-NLS-1$
                            for( Device device : Device.getInstances(isaFamily) ) {
                                // Shows "id [name]" only when the two differ. A device whose id
                                // equals its name is printed once, without brackets.
                                if( !device.getId().equals(device.getName()) )
                                    printLine(TAB(2) + MessageFormat.format("{0} [{1}]", device.getId(), device.getName())); //$NON-NLS-1$
                                else
                                printLine(TAB(2) + device.getId());
                            }
                            printLine();
                        }
                    } break;
                    // Lists the endianness types of the device already stored in cmd, so this case
                    // needs cmd.device to be set.
                    case 2: { // unsupported endianness
                        printError(msg, ProjectAppsMessages.create_msg_badEndiannessType);
                        for( Endianness endianness : cmd.device.getSupportedEndiannessTypes() )
                            printLine("\t" + endianness); //$NON-NLS-1$
                        printLine();
                    } break;
                    // Lists the code generation tool versions known for the ISA family of the
                    // device in cmd.
                    case 3: { // unknown tool version
                        printError(msg, NLS.bind(ProjectAppsMessages.create_msg_badToolVersion, ARG__TOOL_VERSION));
                        for( Version version : CodegenToolDiscoveryManager.INSTANCE.getCodegenToolVersions( cmd.device.getISAFamily() ) )
                            printLine("\t" + version); //$NON-NLS-1$
                        printLine();
                    } break;
                    case 4: { // unknown template
                        printError(msg, ProjectAppsMessages.create_msg_badTemplateId);
                        // For code 4 the first extra argument must be the template collection,
                        // which is walked to print every group and template.
                        ProjectTemplateCollection templateCollection = (ProjectTemplateCollection)args[0];
                        templateCollection.accept( new IProjectTemplateCollectionVisitor() {
                            // Holds the chain of groups from the root down to the last group
                            // printed. Its size sets the indentation depth of the next line.
                            private Stack<ProjectTemplateGroup> groupStack = new Stack<ProjectTemplateGroup>();

                            public boolean visit(ProjectTemplateGroup group, ProjectTemplateGroup parentGroup) {
                                // Pops until the parent is on top, or until the stack is empty for
                                // a top-level entry. For example, after root group A and its child
                                // group B, a template whose parent is A pops B and prints at depth
                                // 2.
                                while( !groupStack.isEmpty() && groupStack.peek() != parentGroup )
                                    groupStack.pop();
                                // A top-level group prints at one tab, its child at two, and so
                                // on. Each group is then pushed so its own children indent one
                                // level further.
                                printLine(TAB(groupStack.size() + 1) + group.getName());
                                groupStack.push(group);
                                return true;
                            }

                            // Templates are printed but never pushed, because they cannot be
                            // parents.
                            public boolean visit(ProjectTemplateReference template, ProjectTemplateGroup parentGroup) {
                                while( !groupStack.isEmpty() && groupStack.peek() != parentGroup )
                                    groupStack.pop();
                                // Each template line shows the template id with the name in
                                // brackets, and the id is the value the template argument expects.
                                printLine( TAB(groupStack.size() + 1)
                                         + MessageFormat.format("{0} [{1}]", template.getId(), template.getName())); //$NON-NLS-1$
                                return true;
                            }
                        });
                        printLine();
                    } break;
                    // Codes without a dedicated case only print the message.
                    default: printError(msg); break;
                }
            }

            // Event 100 marks the start of creation. In spec-file mode the project name is known
            // only here, as args[0], so the banner is printed now. In name mode start has already
            // printed it.
            public void handleEvent(int code, Object... args) {
                switch( code ) {
                    case 100: { // project creation start
                        if( cmd.projectSpec != null ) {
                            printLine();
                            printLine(MINOR_SEPARATOR);
                            printLine(NLS.bind(ProjectAppsMessages.create_msg_projectCreationStart, args[0]));
                            printLine();
                        }
                    } break;
                }
            }
        };

    /**
     * Plain callback for the optional build. getReturnCode checks its error state only when
     * auto-build was requested.
     */
    private final CommonHeadlessServiceCallback callback_build = new CommonHeadlessServiceCallback();

    // ~~~ Constructors ~~~

    public ProjectCreateApp() {
        // Passes the spec file and name argument names to the base class together with true.
        super(true, ARG__PROJECT_SPEC, ARG__NAME);
        // Participants are needed before argument parsing, because getNumRequiredParameters,
        // mapLegacyArgument and printHelp consult them.
        participants = CommonProjectCorePlugin.getDefault().createHeadlessProjectCreationParticipants();
    }

    // ~~~ API Methods ~~~

    @Override
    protected void start() {
        // Prints the start banner for name mode. Spec-file mode waits for creation event 100,
        // which carries the project name read from the file.
        if( cmd.projectSpec == null ) {
            printLine();
            printLine(MINOR_SEPARATOR);
            printLine(NLS.bind(ProjectAppsMessages.create_msg_projectCreationStart, cmd.name));
            printLine();
        }
    }

    @Override
    protected void doRun() throws CoreException {
        // The creator reports failures through callback_create. The returned project, which may be
        // null, is kept for end and getReturnCode.
        createdProject = ProjectCreator.INSTANCE.createCCSProject(cmd, callback_create);
    }

    @Override
    protected void end() throws CoreException {
        // The base class's end runs before the optional build.
        super.end();
        // Builds only a project that was returned and still exists, and only when auto-build was
        // requested. The build's errors go to callback_build.
        if( createdProject != null && createdProject.exists() && autoBuild )
            ProjectBuilder.INSTANCE.buildProjects( new ProjectBuilder.ProjectBuildCommand(createdProject), callback_build );
    }

    // ~~~ Implementation Methods ~~~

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
        // Returns the shared static array itself rather than a copy.
        return ARG_LISTING;
    }

    @Override
    protected int getNumRequiredParameters(String arg) {
        // Each set-options argument takes one quoted option string as its required parameter. Any
        // further tokens are parsed as annotations.
        if(    ARG__SET_COMPILER_OPTIONS .equals(arg)
            || ARG__SET_LINKER_OPTIONS   .equals(arg)
            || ARG__SET_HEX_OPTIONS      .equals(arg)
            || ARG__SET_OBJCOPY_OPTIONS  .equals(arg)
            || ARG__SET_SYSCONFIG_OPTIONS.equals(arg) )
            return 1;
        // The deprecated build-option argument needs both an option id and a value.
        if( ARG__SET_BUILD_OPTION.equals(arg) )
            return 2;
        if( ARG__BUILD_COMMAND_FLAGS.equals(arg) )
            return 1;
        // The first participant that claims a positive count wins. If none does, the base class
        // decides the arity.
        for( AHeadlessProjectCreationParticipant participant : participants ) {
            int n = participant.getNumRequiredParameters(arg);
            if( n > 0 )
                return n;
        }
        // Reached for every argument not matched above or by a participant.
        return super.getNumRequiredParameters(arg);
    }

    @Override
    protected String mapLegacyArgument(String arg_name) {
        // The name is threaded through every participant, each receiving the previous one's
        // result, so more than one participant can rewrite the same name in turn.
        for( AHeadlessProjectCreationParticipant participant : participants )
            arg_name = participant.mapLegacyArgument(arg_name);
        return arg_name;
    }

    @Override
    protected boolean processArguments() {
        // Name, spec file and device are read first because they are needed to build the command
        // object.
        String arg_name        = getStringArg(ARG__NAME);
        String arg_projectSpec = getStringArg(ARG__PROJECT_SPEC);
        String arg_device      = getStringArg(ARG__DEVICE);
        // Neither a name nor a spec file was given, so parsing stops before any command is built.
        if( arg_name == null && arg_projectSpec == null )
            return false;

        // The device is looked up even in spec-file mode and passed to both constructors.
        Device device = Device.getInstance(arg_device);
        if( arg_projectSpec != null ) {
            IPath projectSpecFilePath = Path.fromOSString(arg_projectSpec);
            // A relative spec path is resolved against the user.dir system property, the process
            // working directory. For example, "specs/p.xml" run from /work becomes
            // /work/specs/p.xml. If the property is unset, the path stays relative.
            if( !projectSpecFilePath.isAbsolute() ) {
                String userDir = System.getProperty("user.dir"); //$NON-NLS-1$
                if( userDir != null )
                    projectSpecFilePath = Path.fromOSString(userDir).append(projectSpecFilePath);
            }

            // In spec-file mode the name may be null, and the creator gets the file, the name and
            // the device.
            cmd = new ProjectCreator.CCSProjectCreationCommand( projectSpecFilePath.toFile(), arg_name, device );
        } else {
            cmd = new ProjectCreator.CCSProjectCreationCommand(arg_name, device);
        }
        // All remaining options are copied into the command. Options that were not given arrive as
        // whatever the getters and fromString parsers return for an absent value.
        cmd.location                  = getPathArg  (ARG__LOCATION,   false);
        cmd.outputType                = OutputTypeReference.fromString( getStringArg(ARG__OUTPUT_TYPE) );
        cmd.endianness                = Endianness .fromString( getStringArg(ARG__ENDIANNESS ) );
        cmd.toolChain                 = ToolChain  .fromString( getStringArg(ARG__TOOL_CHAIN ) );
        // Both the current and the deprecated tool-version names are passed in one call, so either
        // spelling reaches Version.parse.
        cmd.toolVersion               = Version.parse( getStringArg(ARG__TOOL_VERSION, ARG__CGT_VERSION) );
        cmd.outputFormat              = OutputFormat.fromString( getStringArg(ARG__OUTPUT_FORMAT ) );
        cmd.configurationNames        = getSetArg   (ARG__CONFIGURATIONS);
        cmd.defaultConfigurationName  = getStringArg(ARG__DEFAULT_CONFIGURATION);
        cmd.referencedProjectNames    = getSetArg   (ARG__REFERENCES);
        cmd.artifactName              = getStringArg(ARG__ARTIFACT_NAME);
        cmd.artifactExtension         =              getStringArg(ARG__ARTIFACT_EXTENSION);
        cmd.autoGenerateMakefiles     = getBooleanArg(ARG__AUTO_GENERATE_MAKEFILES, true);
        cmd.buildLocation             = getPathArg   (ARG__BUILD_LOCATION, true);
        cmd.buildCommand              = getStringArg(ARG__BUILD_COMMAND);
        cmd.buildCommandFlags         = getSetArg   (ARG__BUILD_COMMAND_FLAGS);
        cmd.buildTarget               = getStringArg(ARG__BUILD_TARGET);
        cmd.cleanTarget               = getStringArg(ARG__CLEAN_TARGET);
        cmd.templateId                = getStringArg(ARG__TEMPLATE);
        cmd.ignoreDefaultDeviceSettings = getFlagArg(ARG__IGNORE_DEFAULT_DEVICE_SETTINGS);
        cmd.ignoreDefaultCCSSettings    = getFlagArg(ARG__IGNORE_DEFAULT_CCS_SETTINGS   );

        // Only a present flag writes true. An absent flag leaves the command's own default in
        // place.
        if( getFlagArg(ARG__ENABLE_HEX_TOOL) )       cmd.enableHexTool       = true;
        if( getFlagArg(ARG__ENABLE_OBJCOPY_TOOL) )   cmd.enableObjcopyTool   = true;
        if( getFlagArg(ARG__ENABLE_SYSCONFIG_TOOL) ) cmd.enableSysConfigTool = true;
        // The linker command file is stored with the COPY action and the runtime library with
        // LINK. Both come from getFileDataArg.
        cmd.setLinkerCommandFile(getFileDataArg(ARG__CMD, IProjectTemplate.FileData.Action.COPY));
        cmd.setRuntimeSupportLibrary(getFileDataArg(ARG__RTS, IProjectTemplate.FileData.Action.LINK));
        // Every annotated occurrence of the argument is handed to the processor, which forwards
        // the parsed name, value and scope to the command.
        processPathVariableArgument(getAnnotatedListArg(ARG__DEFINE_PATH_VARIABLE), new IPathVariableArgumentProcessor() {
            @Override
            public void process(String name, String value, boolean isProjectScope) {
                cmd.definePathVariable(name, value, isProjectScope);
            }
        } );
        processBuildVariableArgument(getAnnotatedListArg(ARG__DEFINE_BUILD_VARIABLE), new IBuildVariableArgumentProcessor() {
            @Override
            public void process(String name, String value, int type, int contextType, Set<String> applicableConfigurations) {
                cmd.defineBuildVariable(name, value, type, contextType, applicableConfigurations );
            }
        } );
        // Copy and link share one file-argument parser. The copy handler drops the virtual-folder
        // choice, and the link handler passes it on.
        processFileArgument(getAnnotatedListArg(ARG__COPY_FILE), new IFileArgumentProcessor() {
            @Override
            public void process(URI location, IPath targetDirectory, boolean createVirtualFolders, Set<String> applicableConfigurations) {
                cmd.copyFile(location, targetDirectory, applicableConfigurations);
            }
        } );
        processFileArgument(getAnnotatedListArg(ARG__LINK_FILE), new IFileArgumentProcessor() {
            @Override
            public void process(URI location, IPath targetDirectory, boolean createVirtualFolders, Set<String> applicableConfigurations) {
                cmd.linkFile(location, targetDirectory, createVirtualFolders, applicableConfigurations);
            }
        } );
        // The five tool option arguments all share the line-argument parser and differ only in the
        // command setter they call.
        processLineArgument(getAnnotatedListArg(ARG__SET_COMPILER_OPTIONS), new ILineArgumentProcessor() {
            @Override
            public void process(String value, boolean prepend, Set<IPath> files, Set<IPath> folders, Set<String> applicableConfigurations) {
                cmd.setCompilerBuildOptions(value, prepend, files, folders, applicableConfigurations);
            }
        } );
        processLineArgument(getAnnotatedListArg(ARG__SET_LINKER_OPTIONS), new ILineArgumentProcessor() {
            @Override
            public void process(String value, boolean prepend, Set<IPath> files, Set<IPath> folders, Set<String> applicableConfigurations) {
                cmd.setLinkerBuildOptions(value, prepend, files, folders, applicableConfigurations);
            }
        } );
        processLineArgument(getAnnotatedListArg(ARG__SET_HEX_OPTIONS), new ILineArgumentProcessor() {
            @Override
            public void process(String value, boolean prepend, Set<IPath> files, Set<IPath> folders, Set<String> applicableConfigurations) {
                cmd.setHexBuildOptions(value, prepend, files, folders, applicableConfigurations);
            }
        } );
        processLineArgument(getAnnotatedListArg(ARG__SET_OBJCOPY_OPTIONS), new ILineArgumentProcessor() {
            @Override
            public void process(String value, boolean prepend, Set<IPath> files, Set<IPath> folders, Set<String> applicableConfigurations) {
                cmd.setObjcopyBuildOptions(value, prepend, files, folders, applicableConfigurations);
            }
        } );
        processLineArgument(getAnnotatedListArg(ARG__SET_SYSCONFIG_OPTIONS), new ILineArgumentProcessor() {
            @Override
            public void process(String value, boolean prepend, Set<IPath> files, Set<IPath> folders, Set<String> applicableConfigurations) {
                cmd.setSysConfigBuildOptions(value, prepend, files, folders, applicableConfigurations);
            }
        } );
        // Pre- and post-build steps reuse the line-argument parser but keep only the command text
        // and the configurations. The prepend, file and folder annotations are dropped.
        processLineArgument(getAnnotatedListArg(ARG__SET_PRE_BUILD_STEP), new ILineArgumentProcessor() {
            @Override
            public void process(String value, boolean prepend, Set<IPath> files, Set<IPath> folders, Set<String> applicableConfigurations) {
                cmd.setPreBuildStep(value, applicableConfigurations);
            }
        } );
        processLineArgument(getAnnotatedListArg(ARG__SET_POST_BUILD_STEP), new ILineArgumentProcessor() {
            @Override
            public void process(String value, boolean prepend, Set<IPath> files, Set<IPath> folders, Set<String> applicableConfigurations) {
                cmd.setPostBuildStep(value, applicableConfigurations);
            }
        } );

        // processFlagArguments
        doListBuildOptions   = getFlagArg(ARG__LIST_BUILD_OPTIONS);
        // Stored raw. validateArguments compares it with full and keep, and any other text acts
        // like no overwrite option.
        overwrite            = getStringArg(ARG__OVERWRITE);
        autoBuild            = getFlagArg(ARG__AUTO_BUILD);

        // Deprecated Arguments
        if( cmd.outputType == null && getStringArg(ARG__KIND) != null )
        {
            // The deprecated kind applies only when no output type was set by then. An id ending
            // in ProjectKind_StaticLibrary gives a static library, and any other id gives an
            // executable.
            if( getStringArg(ARG__KIND).endsWith("ProjectKind_StaticLibrary") ) //$NON-NLS-1$
                cmd.outputType = OutputType.STATIC_LIBRARY.createReference();
            else
                cmd.outputType = OutputType.EXECUTABLE.createReference();
        }
        // The deprecated macro argument uses the build-variable parser but calls
        // cmd.defineBuildMacro.
        processBuildVariableArgument(getAnnotatedListArg(ARG__DEFINE_MACRO), new IBuildVariableArgumentProcessor() {
            @Override
            public void process(String name, String value, int type, int contextType, Set<String> applicableConfigurations) {
                cmd.defineBuildMacro(name, value, type, contextType, applicableConfigurations);
            }
        } );
        // Key-value parsing supplies the option id, value, prepend flag and configurations for the
        // deprecated build-option argument.
        processKeyValueArgument(getAnnotatedListArg(ARG__SET_BUILD_OPTION), new IKeyValueArgumentProcessor() {
            @Override
            public void process(String key, String value, boolean prepend, Set<String> applicableConfigurations) {
                cmd.setBuildOption(key, value, prepend, applicableConfigurations);
            }
        } );
        doListBuildOptionIDs = getFlagArg(ARG__LIST_BUILD_OPTION_IDS);

        // A new participant set replaces the constructor's. Participants then see the finished
        // command and may change it or stop the run, and the first one returning false ends
        // processing.
        participants = CommonProjectCorePlugin.getDefault().createHeadlessProjectCreationParticipants();
        for( AHeadlessProjectCreationParticipant participant : participants )
            if( !participant.processArguments(getArgs(), cmd, callback_create) )
                return false;
        return true;
    }

    @SuppressWarnings("boxing")
    @Override
    protected boolean validateArguments() throws CoreException {
        // The command's own validation runs first, reporting through callback_create. The
        // existence checks below run only when it passes.
        if( !cmd.validate(callback_create) )
            return false;

        IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
        // The project is found by name among the workspace root's members, so a file or folder
        // with that name counts as well.
        IResource projectResource = workspaceRoot.findMember(cmd.name);
        if( projectResource != null ) {
            // Only full lets an existing member through, by deleting it together with its content.
            // keep still fails here.
            if( OVERWRITE__FULL.equals(overwrite) )
                projectResource.delete(IResource.ALWAYS_DELETE_PROJECT_CONTENT, null);
            else {
                printError(NLS.bind(ProjectAppsMessages.msg_resourceExists, cmd.name));
                return false;
            }
        }

        // The folder to check is the explicit location, or else the workspace root location with
        // the project name appended.
        File filePath = null;
        if( cmd.location != null )
            filePath = cmd.location.toFile();
        else
            filePath = workspaceRoot.getLocation().append(cmd.name).toFile();
        // Because these checks run before the listing branches, full deletes an existing project
        // and folder even when only a listing was requested.
        if( filePath != null && filePath.exists() ) {
            if( OVERWRITE__FULL.equals(overwrite) )
                delete(filePath);
            else
            if( !OVERWRITE__KEEP.equals(overwrite) ) {
                printError(NLS.bind(ProjectAppsMessages.msg_fileExists, filePath));
                return false;
            }
        }

        // The current products argument takes precedence. The older name is read only when it is
        // absent.
        String arg_products = getStringArg(ARG__PRODUCTS);
        if( arg_products == null )
            arg_products = getStringArg("-rtsc.products"); //$NON-NLS-1$
        if( arg_products != null ) {
            Set<ProductReference> products = new LinkedHashSet<ProductReference>();
            // For example "x:1.2;y" gives the tokens "x:1.2" and "y". The limit of 2 splits
            // "x:1.2" into "x" and "1.2", and "y" stays a single token with no version.
            for( String toupleToken : arg_products.split(";") ) //$NON-NLS-1$
            {
                String[] token = toupleToken.split(":", 2); //$NON-NLS-1$
                String productTypeId = token[0];
                IProductType productType = ProductDiscoveryManager.INSTANCE.getProductType(productTypeId);
                // An unknown type id stops validation after every known product type is listed as
                // "id [name]".
                if( productType == null ) {
                    printError( NLS.bind(ProjectAppsMessages.create_err_badProductTypeId, productTypeId), ProjectAppsMessages.create_msg_badProductTypeId);
                    for( IProductType pt : ProductDiscoveryManager.INSTANCE.getProductTypes() )
                        printLine("\t" + MessageFormat.format("{0} [{1}]", pt.getId(), pt.getName())); //$NON-NLS-1$
                    printLine();
                    return false;
                }
                // The highest preferred version is looked up even when a version is given, because
                // Version.ZERO means no product of the type is installed, and that fails before
                // any explicit version is parsed.
                Version productVersion = ProductDiscoveryManager.INSTANCE.getHighestPreferredVersion(productType);
                if( productVersion == Version.ZERO ) {
                    printError(NLS.bind(ProjectAppsMessages.create_err_noProductsOfType, productTypeId));
                    return false;
                }
                // An explicit version replaces the preferred one. Without one, a note tells the
                // user which version was chosen.
                if( token.length == 2 )
                    productVersion = Version.parse(token[1]);
                else
                    printNote( NLS.bind( ProjectAppsMessages.create_msg_noProductVersion,
                                         productTypeId,
                                         productVersion) );
                IProduct product = ProductDiscoveryManager.INSTANCE.getProduct(productType, productVersion);
                // Fails when no product matches or when the product found is not equivalent to the
                // requested version. The versions actually available for the type are then listed.
                if(    product == null
                    || !product.getVersion().isEquivalentTo(productVersion) ) {
                    printError( NLS.bind(ProjectAppsMessages.create_err_badProductVersion, productVersion, productTypeId),
                                NLS.bind(ProjectAppsMessages.create_msg_badProductVersion, productTypeId));
                    for( IProduct p : ProductDiscoveryManager.INSTANCE.getProducts(productType) )
                        printLine("\t" + p.getVersion()); //$NON-NLS-1$
                    printLine();
                    return false;
                }
                // The LinkedHashSet keeps products in argument order and drops a reference that
                // equals one already added.
                products.add(new ProductReference(product));
            }
            // Products are set only when one of the product arguments was given and every token
            // resolved.
            cmd.setProducts(products);
        }

        // Participant validation runs after the existence and product checks, and the first false
        // stops validation.
        for( AHeadlessProjectCreationParticipant participant : participants )
            if( !participant.validateArguments(getArgs(), cmd, callback_create) )
                return false;

        // Listing mode prints the visible options of the compiler, linker, archiver and any
        // participant tools for the chosen tool chain and device.
        if( doListBuildOptions ) {
            printNote(ProjectAppsMessages.create_msg_listBuildOptions_start);
            Set<ITool> applicableTools = new LinkedHashSet<ITool>();
            // The tool chain comes from the tool version stored in the command, not from the
            // separate tool chain field.
            ToolChain toolChain = cmd.toolVersion.toolChain;
            ISAFamily targetISA = cmd.device.getISAFamily();
            // For the TI tool chain, tool ids combine the ISA id, the build definition version
            // found for the tool version, and a fixed tool key. Other tool chains use only the
            // enum name and the key.
            if( toolChain == ToolChain.TI ) {
                Version defaultBuildDefinitionVersion = CodegenToolDiscoveryManager.INSTANCE.getBuildDefinitionVersion(targetISA, cmd.toolVersion);
                applicableTools.addAll( new LinkedHashSet<ITool>(Arrays.asList(
                    new ITool[] {
                        ManagedBuildManager.getExtensionTool(ProjectCoreUtils.composeToolId( targetISA.getId(),
                                                                                             defaultBuildDefinitionVersion,
                                                                                             "compilerID")), //$NON-NLS-1$
                        ManagedBuildManager.getExtensionTool(ProjectCoreUtils.composeToolId( targetISA.getId(),
                                                                                             defaultBuildDefinitionVersion,
                                                                                             "linkerID")), //$NON-NLS-1$
                        ManagedBuildManager.getExtensionTool(ProjectCoreUtils.composeToolId( targetISA.getId(),
                                                                                             defaultBuildDefinitionVersion,
                                                                                             "archiverID")) //$NON-NLS-1$
                    }
                )));
            } else {
                String toolChainId = toolChain.name();
                applicableTools.addAll( new LinkedHashSet<ITool>(Arrays.asList(
                    new ITool[] {
                        ManagedBuildManager.getExtensionTool(ProjectCoreUtils.composeToolId( toolChainId, "compilerID")), //$NON-NLS-1$
                        ManagedBuildManager.getExtensionTool(ProjectCoreUtils.composeToolId( toolChainId, "linkerID")), //$NON-NLS-1$
                        ManagedBuildManager.getExtensionTool(ProjectCoreUtils.composeToolId( toolChainId, "archiverID")) //$NON-NLS-1$
                    }
                )));
            }
            // Participant tools are appended after the three standard tools. The set keeps that
            // order and ignores a tool already present.
            for( AHeadlessProjectCreationParticipant participant : participants ) {
                Set<ITool> additonalTools = participant.getApplicableTools();
                if( additonalTools != null )
                    applicableTools.addAll(additonalTools);
            }

            for( ITool tool : applicableTools ) {
                // An id that matches no extension tool gives null, and that tool is skipped.
                if( tool == null )
                    continue;
                printLine("\t" + NLS.bind(ProjectAppsMessages.lbl_tool, tool.getName())); //$NON-NLS-1$
                for( IOption option : tool.getOptions() )
                {
                    // Options hidden by their applicability calculator in the tool's configuration
                    // are skipped. Options without a calculator are always shown.
                    IOptionApplicability calculator = option.getApplicabilityCalculator();
                    if(   calculator != null
                       && !calculator.isOptionVisible(CTIProjectCoreUtils.getConfiguration(tool), tool, option) )
                        continue;

                    // Options that are neither boolean nor enumerated are labeled as strings.
                    String optionType = ProjectAppsMessages.tok_string;
                    try {
                        switch( option.getValueType() ) {
                            case IOption.BOOLEAN:    optionType = ProjectAppsMessages.tok_bool; break;
                            case IOption.ENUMERATED: optionType = ProjectAppsMessages.tok_enum; break;
                        }

                        // Enumerated options print a header, then one line per literal showing its
                        // command switch. Literals whose command is empty have no switch and are
                        // left out.
                        if( option.getValueType() == IOption.ENUMERATED ) {
                            printLine(TAB(2) + MessageFormat.format("{0} : [{1}]", optionType, option.getName())); //$NON-NLS-1$
                            for( String enumLiteral : option.getApplicableValues() ) {
                                String enumCommand = option.getEnumCommand(option.getEnumeratedId(enumLiteral));
                                if( enumCommand.length() == 0 )
                                    continue;
                                printLine(TAB(2) + MessageFormat.format("         {0} [{1}]", enumCommand, enumLiteral)); //$NON-NLS-1$
                            }
                            printLine();
                        } else
                            printLine(TAB(2) + MessageFormat.format("{0} : {1} [{2}]", optionType, option.getCommand(), option.getName())); //$NON-NLS-1$
                    } catch( BuildException ex ) { /* Do nothing */ }
                }
                printLine();
            }
            // Returning false here ends validation with the same result as a failed check, even
            // though nothing failed.
            return false;
        }

        // Same tool gathering as above, but the listing shows option ids and enumerated ids, which
        // the deprecated build-option argument takes.
        if( doListBuildOptionIDs ) {
            printNote(ProjectAppsMessages.create_msg_listBuildOptionIDs_start);
            Set<ITool> applicableTools = new LinkedHashSet<ITool>();
            ToolChain toolChain = cmd.toolVersion.toolChain;
            ISAFamily targetISA = cmd.device.getISAFamily();
            if( toolChain == ToolChain.TI ) {
                Version defaultBuildDefinitionVersion = CodegenToolDiscoveryManager.INSTANCE.getBuildDefinitionVersion(targetISA, cmd.toolVersion);
                applicableTools.addAll( new LinkedHashSet<ITool>(Arrays.asList(
                    new ITool[] {
                        ManagedBuildManager.getExtensionTool(ProjectCoreUtils.composeToolId( targetISA.getId(),
                                                                                             defaultBuildDefinitionVersion,
                                                                                             "compilerID")), //$NON-NLS-1$
                        ManagedBuildManager.getExtensionTool(ProjectCoreUtils.composeToolId( targetISA.getId(),
                                                                                             defaultBuildDefinitionVersion,
                                                                                             "linkerID")), //$NON-NLS-1$
                        ManagedBuildManager.getExtensionTool(ProjectCoreUtils.composeToolId( targetISA.getId(),
                                                                                             defaultBuildDefinitionVersion,
                                                                                             "archiverID")) //$NON-NLS-1$
                    }
                )));
            } else {
                String toolChainId = toolChain.name();
                applicableTools.addAll( new LinkedHashSet<ITool>(Arrays.asList(
                    new ITool[] {
                        ManagedBuildManager.getExtensionTool(ProjectCoreUtils.composeToolId( toolChainId, "compilerID")), //$NON-NLS-1$
                        ManagedBuildManager.getExtensionTool(ProjectCoreUtils.composeToolId( toolChainId, "linkerID")), //$NON-NLS-1$
                        ManagedBuildManager.getExtensionTool(ProjectCoreUtils.composeToolId( toolChainId, "archiverID")) //$NON-NLS-1$
                    }
                )));
            }
            for( AHeadlessProjectCreationParticipant participant : participants ) {
                Set<ITool> additonalTools = participant.getApplicableTools();
                if( additonalTools != null )
                    applicableTools.addAll(additonalTools);
            }

            for( ITool tool : applicableTools ) {
                if( tool == null )
                    continue;
                printLine("\t" + NLS.bind(ProjectAppsMessages.lbl_tool, tool.getName())); //$NON-NLS-1$
                for( IOption option : tool.getOptions() )
                {
                    IOptionApplicability calculator = option.getApplicabilityCalculator();
                    if(   calculator != null
                       && !calculator.isOptionVisible(CTIProjectCoreUtils.getConfiguration(tool), tool, option) )
                        continue;

                    String optionType = ProjectAppsMessages.tok_string;
                    try {
                        switch( option.getValueType() ) {
                            case IOption.BOOLEAN:    optionType = ProjectAppsMessages.tok_bool; break;
                            case IOption.ENUMERATED: optionType = ProjectAppsMessages.tok_enum; break;
                        }
                        // Every visible option first prints its type, id and name. Enumerated ones
                        // then add their literals below.
                        printLine(TAB(2) + MessageFormat.format("{0} : {1} [{2}]", optionType, option.getId(), option.getName())); //$NON-NLS-1$
                        if( option.getValueType() == IOption.ENUMERATED ) {
                            for( String enumLiteral : option.getApplicableValues() ) {
                                String enumCommand = option.getEnumCommand(option.getEnumeratedId(enumLiteral));
                                if( enumCommand.length() == 0 )
                                    continue;
                                // Shows the enumerated id instead of the command switch. Literals
                                // with an empty command are still skipped.
                                printLine(TAB(2) + MessageFormat.format("         {0} [{1}]", option.getEnumeratedId(enumLiteral), enumLiteral)); //$NON-NLS-1$
                            }
                            printLine();
                        }
                    } catch( BuildException ex ) { /* Do Nothing */ }
                }
                printLine();
            }
            // Like the other listing, this stops with false after printing.
            return false;
        }

        // Reached only when no listing was requested and every check passed.
        return true;
    }

    @Override
    protected void printHelp() {
        super.printHelp();
        // Each participant appends its own help after the base help.
        for( AHeadlessProjectCreationParticipant participant : participants )
            participant.printHelp();
    }

    @Override
    protected int getReturnCode() {
        // Success needs a creation without callback errors and a project that exists. Anything
        // else returns EXIT_ERROR.
        if( !callback_create.hasErrors() && createdProject != null && createdProject.exists() ) {
            try {
                // With auto-build, errors reported by the build service or any error-severity
                // problem marker anywhere in the project give EXIT_SECONDARY_ERROR.
                if( autoBuild ) {
                    if( callback_build.hasErrors() )
                        return BaseHeadlessApp.EXIT_SECONDARY_ERROR;
                    if( createdProject.findMaxProblemSeverity(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE) == IMarker.SEVERITY_ERROR )
                        return BaseHeadlessApp.EXIT_SECONDARY_ERROR;
                }
            } catch( CoreException e ) {
                // A failure while reading markers is also reported as a secondary error, because
                // the project itself was created.
                return BaseHeadlessApp.EXIT_SECONDARY_ERROR;
            }
            // Reached when creation succeeded and either auto-build was off or the build left no
            // errors.
            return BaseHeadlessApp.EXIT_OK;
        }
        return BaseHeadlessApp.EXIT_ERROR;
    }

}
