package com.ti.ccstudio.apps.internal;

import com.ti.ccstudio.core.BaseCCSPlugin;

import org.eclipse.core.runtime.IStatus;

/**
 * Plug-in singleton for the apps bundle; the static status and log helpers all delegate to the
 * instance set in singletonInit.
 */
public class AppsPlugin extends BaseCCSPlugin {

    /**
     * The unique plug-in identifier.
     */
    public static final String PLUGIN_ID = "com.ti.ccstudio.apps"; //$NON-NLS-1$

    /**
     * The singleton plug-in instance.
     */
    private static AppsPlugin plugin;

    /**
     * @return the plug-in singleton instance
     */
    public static AppsPlugin getDefault() {
        // Null before singletonInit has run and after singletonDispose.
        return plugin;
    }

    /**
     * Performs the one-time initialization of this singleton plug-in.
     */
    @Override
    protected void singletonInit() {
        plugin = this;
    }

    /**
     * Performs the one-time tear-down of this singleton plug-in.
     */
    @Override
    protected void singletonDispose() {
        // Clearing the instance makes later static helper calls fail rather than use a disposed
        // plug-in.
        plugin = null;
    }

    /**
     * Delegating method for constructing an IStatus object for this plug-in.
     *
     * @param severity the severity; one of {@link IStatus#OK}, {@link IStatus#ERROR}, {@link IStatus#WARNING},
     *            {@link IStatus#INFO} or {@link IStatus#CANCEL}
     * @param code the plugin-specific status code
     * @param msg a human-readable message
     * @param t the throwable, or {@code null} if none
     * @return the {@link IStatus} object
     */
    public static IStatus createStatus(int severity, int code, String msg, Throwable t) {
        // Requires the plug-in to be initialized: getDefault() is dereferenced, so calling this or
        // the log methods after disposal throws NullPointerException.
        return getDefault().doCreateStatus(severity, code, msg, t);
    }

    /**
     * Logs an IStatus object.
     *
     * @param status the status object to be logged
     */
    public static void log(IStatus status) {
        getDefault().doLog(status);
    }

    /**
     * Logs the specified throwable with this plug-in's log.
     *
     * @param t the throwable to log
     */
    public static void log(Throwable t) {
        getDefault().doLog(t);
    }

    /**
     * Logs the specified message and throwable with this plug-in's log.
     *
     * @param message the message to log
     * @param t the throwable to log
     */
    public static void log(String message, Throwable t) {
        getDefault().doLog(message, t);
    }
}
