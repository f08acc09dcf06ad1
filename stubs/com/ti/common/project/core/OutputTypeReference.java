// Stand-in for TI's reference to a project output type.
package com.ti.common.project.core;

public class OutputTypeReference {

    public final OutputType type;

    OutputTypeReference(OutputType type) {
        this.type = type;
    }

    /** The reference to the output type that s names, or null. */
    public static OutputTypeReference fromString(String s) {
        for (OutputType type : OutputType.values()) {
            if (type.toString().equals(s)) {
                return type.createReference();
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return type.toString();
    }
}
