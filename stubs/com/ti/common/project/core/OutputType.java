// Stand-in for TI's project output types.
package com.ti.common.project.core;

public enum OutputType {
    EXECUTABLE("executable"), STATIC_LIBRARY("staticLibrary");

    private final String token;

    OutputType(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        return token;
    }

    public OutputTypeReference createReference() {
        return new OutputTypeReference(this);
    }
}
