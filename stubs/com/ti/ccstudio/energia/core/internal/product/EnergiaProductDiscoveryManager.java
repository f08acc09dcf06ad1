// Stand-in for CCS's Energia discovery: each folder energia-<version> of the product directory is an installation.
package com.ti.ccstudio.energia.core.internal.product;

import com.ti.ccstudio.core.PathManager;
import com.ti.common.project.core.Version;

import java.io.File;

public class EnergiaProductDiscoveryManager {

    /** The newest installed version, or Version.ZERO. */
    public static Version getHighestAvailableVersion() {
        Version highest = Version.ZERO;
        File[] folders = PathManager.INSTANCE.getProductDir().toFile().listFiles(f -> f.isDirectory() && f.getName().startsWith("energia-"));
        for (File folder : folders != null ? folders : new File[0]) {
            Version version = Version.parse(folder.getName().substring("energia-".length()));
            if (version != null && version.compareTo(highest) > 0) {
                highest = version;
            }
        }
        return highest;
    }

    /** The installation of that version, or null. */
    public static EnergiaProduct getEnergiaProduct(Version version) {
        File folder = PathManager.INSTANCE.getProductDir().append("energia-" + version.toDisplayString()).toFile();
        return version != Version.ZERO && folder.isDirectory() ? new EnergiaProduct(folder) : null;
    }
}
