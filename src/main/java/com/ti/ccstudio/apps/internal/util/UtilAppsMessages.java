/*
 * Loads localized strings (argument names, labels, messages and tokens) into the public static
 * String fields through Eclipse's NLS. The static block runs once, when the class is first used.
 * NLS first fills each field from the bundle key of the same name. Then a fixed set of those
 * fields goes through unquote, which drops one pair of surrounding double quotes. Callers only
 * read the fields, so no call order is needed beyond class loading.
 */
package com.ti.ccstudio.apps.internal.util;

import org.eclipse.osgi.util.NLS;

/**
 * Message bundle.
 */
public class UtilAppsMessages extends NLS {

    /**
     * NLS resolves this base name to messages.properties in the same package, plus any locale
     * variants of it.
     */
    private static final String BUNDLE_NAME = "com.ti.ccstudio.apps.internal.util.messages"; //$NON-NLS-1$

    /**
     * @see #unquote(String)
     */
    private static final String QUOTE = "\""; //$NON-NLS-1$

    // ================================================================================================================
    // SLAP-START

    // Inspect args
    public static String arg_product;
    public static String arg_preferences;
    public static String arg_devices;
    public static String arg_devicesGroupByFamily;
    public static String arg_devicesFilterByFamily;
    public static String arg_devicesFilterByVariant;
    public static String arg_devicesFilterByDeviceId;
    public static String arg_devicesShowBasicDetails;
    public static String arg_deviceFormatJson;
    public static String arg_deviceDetails;
    public static String arg_projects;
    public static String arg_projectsListErrors;
    public static String arg_projectsListProblems;
    public static String arg_projectsListVariables;
    public static String arg_projectsShowBuildOptions;
    public static String arg_projectsExternalResources;
    public static String arg_projectsExternalResourcesNoDirs;
    public static String arg_projectsExternalResourcesNoSrcDeps;
    public static String arg_projectsProjectSpecApplicability;
    public static String arg_validArguments;

    // Labels
    public static String lbl_productLocation;
    public static String lbl_codeGenerationTools;
    public static String lbl_products;
    /**
     * Among the labels, only lbl_globalBuildVariables, lbl_settings and lbl_resources are unquoted
     * after loading. Only their property values may be wrapped in double quotes; the other labels
     * keep any quotes literally.
     */
    public static String lbl_resourcePathVariables;
    public static String lbl_globalBuildVariables;
    public static String lbl_project;
    public static String lbl_references;
    public static String lbl_settings;
    public static String lbl_resources;
    public static String lbl_externalResourceDependencies;
    public static String lbl_variables;
    public static String lbl_projectSpecApplicability;
    public static String lbl_errorSummary;
    public static String lbl_warningSummary;
    public static String lbl_configuration;
    public static String lbl_compiler;
    public static String lbl_buildFlags;
    public static String lbl_sourceLookupPath;
    public static String lbl_sourceDependencies;
    public static String lbl_copiedResources;
    public static String lbl_linkedResources;

    // Messages
    public static String msg_projectClosed;
    public static String msg_projectNotFound;

    // Tokens
    public static String tok_none;
    public static String tok_unresolved;
    public static String tok_stringType;
    public static String tok_fileType;
    public static String tok_dirType;
    /**
     * Each token from tok_buildArtifact through tok_flags is unquoted after loading. The five
     * tokens above it are used exactly as loaded, so quotes added to their values would show.
     */
    public static String tok_buildArtifact;
    public static String tok_outputType;
    public static String tok_device;
    public static String tok_variant;
    public static String tok_endianness;
    public static String tok_toolVersion;
    public static String tok_outputFormat;
    public static String tok_cmdFile;
    public static String tok_rtsLibrary;
    public static String tok_references;
    public static String tok_preBuildStep;
    public static String tok_postBuildStep;
    public static String tok_buildVariables;
    public static String tok_buildSettings;
    public static String tok_command;
    public static String tok_pattern;
    public static String tok_flags;

    // SLAP-END
    // ================================================================================================================

    // initialize resource bundle
    static {
        // NLS must run first, because it is what assigns the fields that the unquote calls below
        // read and overwrite. A field whose key is absent from the bundle gets NLS's
        // missing-message text rather than a translation.
        NLS.initializeMessages(BUNDLE_NAME, UtilAppsMessages.class);

        // undo the quoting of these string resources
        lbl_globalBuildVariables = unquote(lbl_globalBuildVariables);
        lbl_settings = unquote(lbl_settings);
        lbl_resources = unquote(lbl_resources);
        tok_buildArtifact = unquote(tok_buildArtifact);
        tok_outputType = unquote(tok_outputType);
        tok_device = unquote(tok_device);
        tok_variant = unquote(tok_variant);
        tok_endianness = unquote(tok_endianness);
        tok_toolVersion = unquote(tok_toolVersion);
        tok_outputFormat = unquote(tok_outputFormat);
        tok_cmdFile = unquote(tok_cmdFile);
        tok_rtsLibrary = unquote(tok_rtsLibrary);
        tok_references = unquote(tok_references);
        tok_preBuildStep = unquote(tok_preBuildStep);
        tok_postBuildStep = unquote(tok_postBuildStep);
        tok_buildVariables = unquote(tok_buildVariables);
        tok_buildSettings = unquote(tok_buildSettings);
        tok_command = unquote(tok_command);
        tok_pattern = unquote(tok_pattern);
        tok_flags = unquote(tok_flags);
    }

    /**
     * Strips the leading and trailing quotation marks (if present) from the given string value.
     *
     * @param s the String to be unquoted
     * @return the unquoted String
     */
    private static String unquote(String s) {
        // A null field is passed back unchanged instead of failing on trim.
        if (s == null) {
            return null;
        }

        // Trimming first lets quotes with blanks outside them still be recognized. For example, `
        // "x"  ` trims to "x" and then becomes x, while blanks inside the quotes are kept.
        s = s.trim();

        // Quotes are removed only when both ends have one, so "abc stays as it is. Only one pair
        // is removed, so ""a"" becomes "a".
        if (s.startsWith(QUOTE) && s.endsWith(QUOTE)) {
            s = s.substring(1, s.length() - 1);
        }

        return s;
    }
}
