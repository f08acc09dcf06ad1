// Stand-in for TI's common types (com.ti.common.core): the enums of the device and project model.
package com.ti.common.core;

public interface ICommonTypes {

    enum Endianness {
        LITTLE("little"), BIG("big");

        private final String token;

        Endianness(String token) {
            this.token = token;
        }

        @Override
        public String toString() {
            return token;
        }

        public static Endianness fromString(String s) {
            return ICommonTypes.fromString(values(), s);
        }
    }

    enum OutputFormat {
        COFF, ELF;

        public static OutputFormat fromString(String s) {
            return ICommonTypes.fromString(values(), s);
        }
    }

    enum ToolChain {
        TI, TICLANG, GNU;

        public static ToolChain fromString(String s) {
            return ICommonTypes.fromString(values(), s);
        }
    }

    enum DeviceFamily {
        MSP430, ARM, C2000;

        public static DeviceFamily fromString(String s) {
            return ICommonTypes.fromString(values(), s);
        }
    }

    enum DeviceVariant {
        MSP430, MSP430X, CORTEX_M0, CORTEX_M4, CORTEX_M4F, CORTEX_R4, C28XX;

        public static DeviceVariant fromString(String s) {
            return ICommonTypes.fromString(values(), s);
        }
    }

    /** The constant whose printed form is s (ignoring case), or null. */
    static <T> T fromString(T[] values, String s) {
        for (T value : values) {
            if (value.toString().equalsIgnoreCase(s)) {
                return value;
            }
        }
        return null;
    }
}
