// Stand-in for CCS's Energia sketch importer.
package com.ti.ccstudio.energia.core.services;

import com.ti.common.project.core.services.AServiceCallback;

import java.io.File;

import org.eclipse.core.resources.IProject;

public class SketchImporter {

    public static final SketchImporter INSTANCE = new SketchImporter();

    public static class SketchImportCommand {
        public File sketchFile;
        public String boardId;
        public String sketchName;
        public boolean enableMultiTasking;

        public SketchImportCommand(File sketchFile, String boardId) {
            this.sketchFile = sketchFile;
            this.boardId = boardId;
        }
    }

    public IProject importSketch(SketchImportCommand cmd, AServiceCallback callback) {
        throw new UnsupportedOperationException("issue 8: importSketch");
    }
}
