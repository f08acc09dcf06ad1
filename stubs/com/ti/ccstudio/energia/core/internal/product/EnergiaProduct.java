// Stand-in for CCS's Energia installation: its platforms are the folders hardware/<platform> that hold a boards.txt.
package com.ti.ccstudio.energia.core.internal.product;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

public class EnergiaProduct {

    private final File folder;

    EnergiaProduct(File folder) {
        this.folder = folder;
    }

    public Set<Platform> getPlatforms() {
        Set<Platform> platforms = new LinkedHashSet<Platform>();
        File[] folders = new File(folder, "hardware").listFiles(f -> new File(f, "boards.txt").isFile());
        if (folders != null) {
            java.util.Arrays.sort(folders);
            for (File platformFolder : folders) {
                platforms.add(new Platform(platformFolder));
            }
        }
        return platforms;
    }

    public Set<Board> getBoards() {
        Set<Board> boards = new LinkedHashSet<Board>();
        for (Platform platform : getPlatforms()) {
            boards.addAll(platform.getPhysicalBoards());
        }
        return boards;
    }
}
