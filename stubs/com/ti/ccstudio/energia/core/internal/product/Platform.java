// Stand-in for CCS's Energia platform: the boards of its boards.txt (<id>.name, <id>.build.mcu, <id>.build.variant,
// <id>.build.core: a folder under cores/, by default the platform's name).
package com.ti.ccstudio.energia.core.internal.product;

import com.ti.ccstudio.devicemodel.Device;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

public class Platform {

    public final String name;
    private final File folder;

    Platform(File folder) {
        this.folder = folder;
        this.name = folder.getName();
    }

    /** The boards whose device the device model knows. */
    public Set<Board> getPhysicalBoards() {
        Properties properties = new Properties();
        try (FileReader r = new FileReader(new File(folder, "boards.txt"))) {
            properties.load(r);
        } catch (IOException x) {
            return new LinkedHashSet<Board>();
        }
        Set<Board> boards = new LinkedHashSet<Board>();
        for (String key : new java.util.TreeSet<String>(properties.stringPropertyNames())) {
            if (key.endsWith(".name") && key.indexOf('.') == key.length() - 5) {
                String id = key.substring(0, key.length() - 5);
                Device device = Device.getInstance(properties.getProperty(id + ".build.mcu"));
                if (device != null) {
                    boards.add(new Board(id, properties.getProperty(key), device,
                        new File(folder, "variants/" + properties.getProperty(id + ".build.variant", id)),
                        new File(folder, "cores/" + properties.getProperty(id + ".build.core", name))));
                }
            }
        }
        return boards;
    }
}
