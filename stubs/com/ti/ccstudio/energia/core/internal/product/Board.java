// Stand-in for CCS's Energia board.
package com.ti.ccstudio.energia.core.internal.product;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.system.setup.SystemSetupWriter.SetupItem;

import java.io.File;
import java.util.Iterator;

public class Board {

    public final String id;
    public final String name;
    public final Device device;
    private final File variantDirectory;
    private final File coreDirectory;

    Board(String id, String name, Device device, File variantDirectory, File coreDirectory) {
        this.id = id;
        this.name = name;
        this.device = device;
        this.variantDirectory = variantDirectory;
        this.coreDirectory = coreDirectory;
    }

    public File getVariantDirectory() {
        return variantDirectory;
    }

    public File getCoreDirectory() {
        return coreDirectory;
    }

    /** The first connection that can debug the board's device, or null. */
    public SetupItem getDefaultConnection() {
        Iterator<SetupItem> connections = device.getISA().getSupportedConnections(null).iterator();
        return connections.hasNext() ? connections.next() : null;
    }
}
