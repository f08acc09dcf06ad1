/*
 * Tests behaviour shared by all applications: help output, argument files and the workspace checks
 * made before running. Each test runs the applications through a Ccs fixture rooted in a temporary
 * folder and checks exit codes and printed text.
 */
package com.ti.ccstudio.apps;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @TempDir
    Path temp;

    @Test
    void everyApplicationPrintsItsHelp() throws Exception {
        Ccs ccs = new Ccs(temp);
        // Each of the seven applications is run once with -ccs.help and once with no arguments,
        // and both runs must exit 0 with the usage text.
        for (String app : new String[] { "createProject", "importProject", "importProject_legacy", "importSketch",
            "buildProject", "modifyProject", "inspect" }) {
            for (String[] args : new String[][] { { "-ccs.help" }, {} }) {
                String out = ccs.run(app, args).expect(0).out();
                assertTrue(out.contains("-application com.ti.ccstudio.apps." + app) && out.contains("Options:"), out);
                assertTrue(out.contains("-ccs.args < file>\n\t\tReads more arguments"), out);
                // Catches unresolved message text: NLS missing, a word framed by exclamation
                // marks, or a literal null anywhere in the help.
                assertFalse(out.contains("NLS missing") || out.matches("(?s).*![a-zA-Z_]+!.*") || out.contains("null"), out);
            }
        }
    }

    @Test
    void argumentsFileReadsCommentsQuotesAndNestedFiles() throws Exception {
        Ccs ccs = new Ccs(temp);
        // Lines starting with # are comments, a quoted value keeps its space, and the nested
        // -ccs.args path is resolved against the folder of the file that names it.
        ccs.write("args/top.args", "# devices of one ISA only\n-ccs.devices:filterBy:id \"Cortex M.*\"\n-ccs.args nested/more.args\n");
        ccs.write("args/nested/more.args", "# nested\n-ccs.devices\n");
        String out = ccs.run("inspect", "-ccs.args", temp.resolve("args/top.args").toString()).expect(0).out();
        assertTrue(out.contains("id=\"Cortex M.TM4C123GH6PM\"") && out.contains("id=\"Cortex M.MSPM0G3507\""), out);
        assertFalse(out.contains("MSP430F5529") || out.contains("Cortex R"), out);

        out = ccs.run("inspect", "-ccs.args", "missing.args").expect(1).out();
        assertTrue(out.contains("!ERROR: The arguments file 'missing.args' does not exist."), out);
    }

    @Test
    void workspaceMustBeSetAndFree() throws Exception {
        Ccs ccs = new Ccs(temp);
        Path lock = Files.createDirectories(ccs.workspace.resolve(".metadata")).resolve(".lock");
        // Holding a file lock on .metadata/.lock makes the workspace appear in use by another
        // instance while the run takes place.
        try (FileChannel channel = FileChannel.open(lock, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            FileLock held = channel.lock()) {
            String out = ccs.run("inspect", "-ccs.devices").expect(1).out();
            assertTrue(out.contains("The workspace " + ccs.workspace + " is in use by another running instance."), out);
        }
        // @none leaves the workspace unset, which must also exit 1.
        ccs.data = "@none";
        String out = ccs.run("inspect", "-ccs.devices").expect(1).out();
        assertTrue(out.contains("The workspace is not set."), out);
    }
}
