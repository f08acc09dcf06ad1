// Stand-in for CCS's Energia sketch importer: makes a CCS project for the board's device (of the newest Energia
// installation) that holds the sketch's files (those of its folder) and links the board's core and variant folders,
// which are on the compiler's include path; the multitasking choice is recorded in the project's settings
// (energiaMultiTasking).
package com.ti.ccstudio.energia.core.services;

import com.ti.ccstudio.energia.core.internal.product.Board;
import com.ti.ccstudio.energia.core.internal.product.EnergiaProduct;
import com.ti.ccstudio.energia.core.internal.product.EnergiaProductDiscoveryManager;
import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.ccstudio.project.core.services.ProjectCreator;
import com.ti.common.project.core.services.AServiceCallback;

import java.io.File;

import org.eclipse.cdt.managedbuilder.core.Configuration;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.core.Tool;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;

public class SketchImporter {

    public static final SketchImporter INSTANCE = new SketchImporter();

    private static final String SKETCH_FILES = "ino|pde|c|cpp|h";

    public static class SketchImportCommand {
        public File sketchFile;
        /** The board, or null if the newest Energia installation has no board of that id. */
        public String boardId;
        public String sketchName;
        public boolean enableMultiTasking;

        public SketchImportCommand(File sketchFile, String boardId) {
            this.sketchFile = sketchFile;
            this.boardId = findBoard(boardId) != null ? boardId : null;
        }
    }

    /** The board of that id of the newest Energia installation, or null. */
    private static Board findBoard(String boardId) {
        EnergiaProduct product = EnergiaProductDiscoveryManager.getEnergiaProduct(EnergiaProductDiscoveryManager.getHighestAvailableVersion());
        for (Board board : product != null ? product.getBoards() : java.util.Set.<Board>of()) {
            if (board.id.equals(boardId)) {
                return board;
            }
        }
        return null;
    }

    public IProject importSketch(SketchImportCommand cmd, AServiceCallback callback) throws CoreException {
        Board board = findBoard(cmd.boardId);
        if (board == null) {
            callback.handleError(NLS.bind("Unknown Energia board ''{0}''.", cmd.boardId), 0);
            return null;
        }
        String name = cmd.sketchName != null ? cmd.sketchName : new Path(cmd.sketchFile.getName()).removeFileExtension().toString();
        ProjectCreator.CCSProjectCreationCommand create = new ProjectCreator.CCSProjectCreationCommand(name, board.device);
        for (File file : cmd.sketchFile.getAbsoluteFile().getParentFile().listFiles(f -> f.isFile() && f.getName().matches(".*\\.(" + SKETCH_FILES + ")"))) {
            create.copyFile(file.toURI(), null, null);
        }
        if (!create.validate(callback)) {
            return null;
        }
        IProject project = ProjectCreator.INSTANCE.createCCSProject(create, callback);
        if (project != null) {
            for (File folder : new File[] { board.getCoreDirectory(), board.getVariantDirectory() }) {
                project.getFolder(folder.getName()).createLink(folder.toURI(), IResource.ALLOW_MISSING_LOCAL, null);
                for (IConfiguration c : ManagedBuildManager.getManagedProject(project).getConfigurations()) {
                    Tool compiler = ((Configuration) c).getTool("compiler");
                    compiler.addValue(compiler.getOption("INCLUDE_PATH"), null, folder.getPath(), false);
                }
            }
            CCSProjectSettings.setOrigin(project, cmd.sketchFile.getAbsolutePath());
            CCSProjectSettings.put(project, "energiaMultiTasking", String.valueOf(cmd.enableMultiTasking));
        }
        return project;
    }
}
