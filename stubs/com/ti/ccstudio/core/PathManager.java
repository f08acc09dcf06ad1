// Stand-in for CCS's path manager: the product directory comes from the ccs.productDir system property
// (the eclipse script passes $CCS_PRODUCT_DIR), else it is the folder above the Eclipse installation.
package com.ti.ccstudio.core;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

public class PathManager {

    public static final PathManager INSTANCE = new PathManager();

    public IPath getProductDir() {
        String dir = System.getProperty("ccs.productDir");
        if (dir != null && !dir.isEmpty()) {
            return Path.fromOSString(new java.io.File(dir).getAbsolutePath());
        }
        return Path.fromOSString(Platform.getInstallLocation().getURL().getPath()).removeTrailingSeparator().removeLastSegments(1);
    }
}
