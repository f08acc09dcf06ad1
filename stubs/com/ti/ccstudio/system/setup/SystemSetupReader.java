// Stand-in for CCS's debug setup reader: only the CPU description that the device model hands out.
package com.ti.ccstudio.system.setup;

public class SystemSetupReader {

    public static class Cpu {
        public String isa;

        public Cpu(String isa) {
            this.isa = isa;
        }
    }
}
