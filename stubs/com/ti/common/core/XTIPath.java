// Stand-in for TI's path helper (com.ti.common.core).
package com.ti.common.core;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class XTIPath {

    public static IPath fromOSString(String path) {
        return Path.fromOSString(path.trim());
    }
}
