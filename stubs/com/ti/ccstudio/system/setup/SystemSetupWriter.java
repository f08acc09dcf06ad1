// Stand-in for CCS's debug setup writer: only the setup items (device and connection files) of the device model.
package com.ti.ccstudio.system.setup;

public class SystemSetupWriter {

    public static class SetupItem {
        public final String name;
        public final String connectionType;
        public final String fileName;

        public SetupItem(String name, String connectionType, String fileName) {
            this.name = name;
            this.connectionType = connectionType;
            this.fileName = fileName;
        }
    }
}
