// Stand-in for TI's installed product (SDK).
package com.ti.common.project.core.products;

import com.ti.common.project.core.Version;

import org.eclipse.core.runtime.IPath;

public interface IProduct {

    IPath getLocation();

    Version getVersion();
}
