// Stand-in for CCS's core plug-in base class (com.ti.ccstudio.core).
package com.ti.ccstudio.core;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

public abstract class BaseCCSPlugin extends Plugin {

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        singletonInit();
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        singletonDispose();
        super.stop(context);
    }

    protected abstract void singletonInit();

    protected abstract void singletonDispose();

    public IStatus doCreateStatus(int severity, int code, String msg, Throwable t) {
        return new Status(severity, getBundle().getSymbolicName(), code, msg, t);
    }

    public void doLog(IStatus status) {
        getLog().log(status);
    }

    public void doLog(Throwable t) {
        doLog(t.getMessage(), t);
    }

    public void doLog(String message, Throwable t) {
        doLog(doCreateStatus(IStatus.ERROR, 0, message, t));
    }
}
