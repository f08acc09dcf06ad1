// Stand-in for CCS's parser of legacy (CCS 3.x) .pjt project files.
package com.ti.ccstudio.project.core.internal.legacy;

import java.io.File;

public class PJTFileParser {

    public static PJTFileParser partialParse(File pjtFile) {
        throw new UnsupportedOperationException("issue 6: importProject_legacy");
    }

    public String getProjectName() {
        throw new UnsupportedOperationException("issue 6: importProject_legacy");
    }
}
