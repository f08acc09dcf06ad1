// Stand-in for TI's service callback: services report errors (which it records), warnings, notes and events.
package com.ti.common.project.core.services;

public abstract class AServiceCallback {

    private boolean hasErrors;

    public AServiceCallback() {
    }

    /** Records the error and hands it to doHandleError. Code -1: args[0] is the unexpected Throwable. */
    public final void handleError(String msg, int code, Object... args) {
        hasErrors = true;
        doHandleError(msg, code, args);
    }

    protected abstract void doHandleError(String msg, int code, Object... args);

    public void handleWarning(String msg, int code, Object... args) {
    }

    public void handleInfo(String msg, int code, Object... args) {
    }

    public void handleEvent(int code, Object... args) {
    }

    public boolean hasErrors() {
        return hasErrors;
    }
}
