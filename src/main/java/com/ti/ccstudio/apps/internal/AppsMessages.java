package com.ti.ccstudio.apps.internal;

import org.eclipse.osgi.util.NLS;

/**
 * Message bundle.
 */
public class AppsMessages extends NLS {

    private static final String BUNDLE_NAME = "com.ti.ccstudio.apps.internal.messages"; //$NON-NLS-1$

    /**
     * @see #unquote(String)
     */
    private static final String QUOTE = "\""; //$NON-NLS-1$

    // ================================================================================================================
    // SLAP-START

    public static String baseHeadlessApp_error_workspaceNotSet;
    public static String baseHeadlessApp_error_workspaceInUse;

    public static String token_error;
    public static String token_warning;
    public static String token_note;

    public static String lbl_usage;
    public static String lbl_options;

    public static String msg_badArgsFile;
    public static String msg_done;

    public static String arg_args;
    public static String arg_help;

    // SLAP-END
    // ================================================================================================================

    // initialize resource bundle
    static {
        // Fills the public static fields from the bundle by matching field names to keys, so it
        // must run before the unquote calls below.
        NLS.initializeMessages(BUNDLE_NAME, AppsMessages.class);

        // undo the quoting of these string resources
        token_error = unquote(token_error);
        token_warning = unquote(token_warning);
        token_note = unquote(token_note);
    }

    /**
     * Strips the leading and trailing quotation marks (if present) from the given string value.
     *
     * @param s the String to be unquoted
     * @return the unquoted String
     */
    private static String unquote(String s) {
        if (s == null) {
            return null;
        }

        // Trim before the quote check so blanks outside the quotes are dropped while blanks inside
        // them are kept.
        s = s.trim();

        // Only one outer pair of quotes is removed; quotes inside the value are kept.
        if (s.startsWith(QUOTE) && s.endsWith(QUOTE)) {
            s = s.substring(1, s.length() - 1);
        }

        return s;
    }
}
