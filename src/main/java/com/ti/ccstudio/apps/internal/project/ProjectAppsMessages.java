/*
 * Loads the localized text used by the project headless apps: NLS.initializeMessages fills each
 * public static String field from the properties bundle whose key equals the field name, and the
 * static block then passes the three tok_ values through unquote. The fields are read directly by
 * the apps, for example as option help lines, error texts and NLS.bind patterns whose {0}, {1}
 * placeholders are filled in at the call site. Only the static block writes them, so they are
 * fixed once the class is initialized.
 */
package com.ti.ccstudio.apps.internal.project;

import org.eclipse.osgi.util.NLS;

/**
 * Message bundle.
 */
public class ProjectAppsMessages extends NLS {

    /**
     * Bundle base name; NLS resolves it to messages.properties (and locale-suffixed variants) in
     * this package, so it has to track the package path or no field receives its text.
     */
    private static final String BUNDLE_NAME = "com.ti.ccstudio.apps.internal.project.messages"; //$NON-NLS-1$

    /**
     * @see #unquote(String)
     */
    private static final String QUOTE = "\""; //$NON-NLS-1$

    // ================================================================================================================
    // SLAP-START

    // Common Args
    public static String arg_definePathVariable;
    /**
     * Each field name is its lookup key, so renaming a field also means renaming the key in the
     * properties file; the fields must stay public, static and non-final so that NLS can assign
     * them.
     */
    public static String arg_copyIntoWorkspace;
    public static String arg_overwrite;
    public static String arg_autoBuild;

    public static String arg_deprecated;

    public static String msg_resourceExists;
    public static String msg_fileExists;

    public static String lbl_tool;
    public static String lbl_target;
    public static String lbl_deviceFamily;

    // Token Replacements
    public static String tok_string;
    /**
     * Like tok_string and tok_enum, this value goes through unquote after loading, so any
     * surrounding double quotes and outer whitespace are gone before callers use it.
     */
    public static String tok_bool;
    public static String tok_enum;

    // Project creation args
    public static String create_arg_projectSpec;
    public static String create_arg_name;
    public static String create_arg_location;

    public static String create_arg_outputType;
    public static String create_arg_device;
    public static String create_arg_endianness;
    public static String create_arg_toolChain;
    public static String create_arg_toolVersion;
    public static String create_arg_outputFormat;
    public static String create_arg_products;

    public static String create_arg_cmd;
    public static String create_arg_rts;

    public static String create_arg_configurations;
    public static String create_arg_defaultConfiguration;
    public static String create_arg_references;

    public static String create_arg_artifactName;
    public static String create_arg_artifactExtension;

    public static String create_arg_listBuildOptions;
    public static String create_arg_setCompilerOptions;
    public static String create_arg_setLinkerOptions;
    public static String create_arg_setHexOptions;
    public static String create_arg_setObjcopyOptions;
    public static String create_arg_setSysConfigOptions;
    public static String create_arg_enableHexTool;
    public static String create_arg_enableObjcopyTool;
    public static String create_arg_enableSysConfigTool;

    public static String create_arg_setPreBuildStep;
    public static String create_arg_setPostBuildStep;

    public static String create_arg_copyFile;
    public static String create_arg_linkFile;
    public static String create_arg_definePathVariable;
    public static String create_arg_defineBuildVariable;

    public static String create_arg_autoGenerateMakefiles;
    public static String create_arg_buildLocation;
    public static String create_arg_buildCommand;
    public static String create_arg_buildCommandFlags;
    public static String create_arg_buildTarget;
    public static String create_arg_cleanTarget;
    public static String create_arg_template;
    public static String create_arg_overwrite;

    public static String create_arg_kind;
    public static String create_arg_listBuildOptionIDs;
    public static String create_arg_setBuildOption;
    public static String create_arg_ignoreDefaultDeviceSettings;
    public static String create_arg_ignoreDefaultCCSSettings;

    public static String create_msg_projectCreationStart;

    public static String create_msg_listBuildOptions_start;
    public static String create_msg_listBuildOptionIDs_start;

    /**
     * These texts are plain lookups here; any placeholders they carry are filled by whichever
     * caller binds them.
     */
    public static String create_msg_badEndiannessType;
    public static String create_msg_badToolVersion;
    public static String create_msg_badTemplateId;
    public static String create_msg_badDevice;
    public static String create_err_badProductTypeId;
    public static String create_msg_badProductTypeId;
    public static String create_err_noProductsOfType;
    public static String create_msg_noProductVersion;
    public static String create_err_badProductVersion;
    public static String create_msg_badProductVersion;

    // Deprecated project creation args
    public static String stdcreate_msg_deprecated;

    public static String stdcreate_arg_buildLocation;
    public static String stdcreate_arg_buildCommand;
    public static String stdcreate_arg_buildCommandFlags;
    public static String stdcreate_arg_makefileName;
    public static String stdcreate_arg_buildTarget;
    public static String stdcreate_arg_cleanTarget;

    public static String stdcreate_arg_copyFile;
    public static String stdcreate_arg_linkFile;
    public static String stdcreate_arg_definePathVariable;

    // Project import args
    public static String import_arg_location;
    public static String import_arg_device;
    public static String import_arg_autoImportReferencedProjects;
    public static String import_arg_autoRenameReferencedProjects;
    public static String import_arg_referencedProjectSearchDirectory;
    public static String import_arg_captureCopiedFileOrigins;
    public static String import_arg_captureProjectspecApplicability;
    public static String import_arg_renameTo;

    public static String import_msg_starting;
    public static String import_msg_badLocation;
    public static String import_msg_badDevice;

    // Legacy project import args
    public static String legacyImport_arg_pjtFile;
    public static String legacyImport_arg_commonRoot;
    public static String legacyImport_arg_createSubdirectory;

    public static String legacyImport_msg_starting;

    // Sketch import args
    public static String sketchImportApp_arg_sketchFile;
    public static String sketchImportApp_arg_boardId;
    public static String sketchImportApp_arg_projectName;
    public static String sketchImportApp_arg_enableMultiTasking;

    public static String sketchImportApp_msg_starting;
    public static String sketchImportApp_msg_energiaNotInitialized;
    public static String sketchImportApp_msg_badSketchFile;
    public static String sketchImportApp_msg_nullBoard;
    public static String sketchImportApp_msg_boardListing;

    // ProjectBuildApp args
    public static String build_arg_configuration;
    /**
     * Used in the build app's option listing with a tab in front, so it appears as the indented
     * description under its option line.
     */
    public static String build_arg_projects;
    public static String build_arg_workspace;
    /**
     * Bound with the incremental build-type name as {0}, which documents the default the build app
     * falls back to when no type is given.
     */
    public static String build_arg_buildType;
    public static String build_arg_listErrors;
    public static String build_arg_listProblems;
    public static String build_arg_autoOpen;

    public static String build_msg_starting;
    public static String build_msg_preprocessing;
    public static String build_msg_building;
    /**
     * Bound with the project name as {0} and the number of error markers as {1}; the warning
     * summary on the next line takes the same two arguments.
     */
    public static String build_msg_errorSummary;
    public static String build_msg_warningSummary;
    public static String build_msg_failed;
    /**
     * Bound with the count of projects that still have error markers as {0} and the number of
     * projects built as {1}.
     */
    public static String build_msg_complete;
    /**
     * Bound with the missing project name, while the note on the next line is passed unbound
     * alongside it to the error printer.
     */
    public static String build_msg_projectNotFound;
    public static String build_note_projectNotFound;

    // Project modification args
    public static String modify_arg_project;
    public static String modify_arg_configuration;
    public static String modify_arg_device;
    public static String modify_arg_endianness;
    public static String modify_arg_toolChain;
    public static String modify_arg_toolVersion;
    public static String modify_arg_outputFormat;
    public static String modify_arg_products;

    public static String modify_arg_cmd;
    public static String modify_arg_rts;
    public static String modify_arg_setCompilerOptions;
    public static String modify_arg_setLinkerOptions;
    public static String modify_arg_setHexOptions;
    public static String modify_arg_setObjcopyOptions;
    public static String modify_arg_setSysConfigOptions;

    public static String modify_msg_projectModificationStart;
    public static String modify_msg_projectNotFound;
    public static String modify_msg_configurationNotFound;

    // SLAP-END
    // ================================================================================================================

    // initialize resource bundle
    static {
        // Has to run before the unquote calls below, because until then the fields are still null
        // and unquote would just return null.
        NLS.initializeMessages(BUNDLE_NAME, ProjectAppsMessages.class);

        // undo the quoting of these string resources
        tok_string = unquote(tok_string);
        // Each token is reassigned in place, so every reader after class initialization sees only
        // the stripped form.
        tok_bool = unquote(tok_bool);
        tok_enum = unquote(tok_enum);
    }

    /**
     * Strips the leading and trailing quotation marks (if present) from the given string value.
     *
     * @param s the String to be unquoted
     * @return the unquoted String
     */
    private static String unquote(String s) {
        // A null passes straight through rather than causing a NullPointerException in trim.
        if (s == null) {
            return null;
        }

        // Trimming first lets quotes that sit behind outer whitespace still be detected, e.g. "
        // \"x \"  " becomes "\"x \"" and then "x ".
        s = s.trim();

        // Both ends must carry a quote: "\"a\"" becomes "a", while "\"a" is left as it is;
        // whitespace inside the quotes is kept.
        if (s.startsWith(QUOTE) && s.endsWith(QUOTE)) {
            s = s.substring(1, s.length() - 1);
        }

        // The returned value is trimmed even when no quotes were removed.
        return s;
    }
}
