/*
 * Tests importProject and importProject_legacy through Ccs. Projects are first made by
 * createProject in another workspace or at locations under the temp folder, then imported into the
 * test's workspace, and inspect shows where they ended up and with what settings. ccs.data is
 * shared state that every run reads: createElsewhere switches it to temp/other for one run and
 * back, and some tests point it at ws2 to import into a fresh workspace. writePjt writes an
 * old-style .pjt project file for the legacy importer.
 */
package com.ti.ccstudio.apps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImportTest {

    /**
     * A fresh folder for each test, holding both workspaces and all the project locations.
     */
    @TempDir
    Path temp;

    Ccs ccs;

    @BeforeEach
    void setUp() throws Exception {
        ccs = new Ccs(temp);
        // Only the compiler folder is made, with no programs; the test that builds adds a GNU
        // compiler with a gcc script.
        ccs.compiler("ti-cgt-msp430_21.6.1.LTS");
    }

    /** Runs createProject on another workspace, so that its projects lie outside the test's workspace. */
    private void createElsewhere(String... args) throws Exception {
        // The data value must be reset afterwards because every later ccs.run reads it.
        ccs.data = temp.resolve("other").toString();
        ccs.run("createProject", args).expect(0);
        ccs.data = ccs.workspace.toString();
    }

    private String inspect(String... args) throws Exception {
        // Called with no arguments, it lists every project of the workspace through -ccs.projects.
        return ccs.run("inspect", args.length > 0 ? args : new String[] { "-ccs.projects" }).expect(0).out();
    }

    private static void assertContains(String out, String... texts) {
        for (String text : texts) {
            // The failure message names the missing text and shows the whole output.
            assertTrue(out.contains(text), text + " not in:\n" + out);
        }
    }

    @Test
    void projectFolderIsImportedInPlaceOrCopiedAndOverwritten() throws Exception {
        createElsewhere("-ccs.name", "blinky", "-ccs.device", "MSP430F5529", "-ccs.location", temp + "/src/blinky");
        ccs.write("src/blinky/main.c", "int main(void) { return 0; }\n");
        // Imported without copying, the project stays in src/blinky, and its origin records that
        // folder.
        ccs.run("importProject", "-ccs.location", temp + "/src/blinky").expect(0);
        assertContains(inspect(), "Project blinky [" + temp + "/src/blinky] [origin:\"" + temp + "/src/blinky\"]",
            "device: MSP430F5529", "Resources: \n\t\tmain.c");

        // Copying into the workspace fails while a project of that name exists; adding
        // -ccs.overwrite replaces it with a copy, main.c included.
        assertContains(ccs.run("importProject", "-ccs.location", temp + "/src/blinky", "-ccs.copyIntoWorkspace").expect(1).out(),
            "!ERROR: A project named 'blinky' already exists in the workspace.");
        ccs.run("importProject", "-ccs.location", temp + "/src/blinky", "-ccs.copyIntoWorkspace", "-ccs.overwrite").expect(0);
        assertContains(inspect(), "Project blinky [" + ccs.workspace + "/blinky]", "main.c");
        assertTrue(Files.isRegularFile(ccs.workspace.resolve("blinky/main.c")));
    }

    @Test
    void autoBuildBuildsTheImportedProject() throws Exception {
        ccs.compiler("gcc-arm-none-eabi_9.2.1", "arm-none-eabi-gcc");
        Path bad = ccs.write("in/bad.c", "int main(void) { return 0 }\n");
        createElsewhere("-ccs.name", "gnu", "-ccs.device", "Cortex M.MSPM0G3507", "-ccs.toolChain", "GNU",
            "-ccs.location", temp + "/src/gnu", "-ccs.copyFile", bad.toString());
        // bad.c fails to compile, so -ccs.autoBuild makes the import exit 2, and the error stays
        // as a marker on the project.
        String out = ccs.run("importProject", "-ccs.location", temp + "/src/gnu", "-ccs.autoBuild").expect(2).out();
        assertContains(out, "arm-none-eabi-gcc\" -c -O0 -g", "bad.c:1:");
        assertContains(inspect("-ccs.projects", "gnu", "-ccs.projects:listErrors"), "Errors: 1\n\t\t/gnu/bad.c:1: ");
    }

    @Test
    void referencedProjectsAreImportedAndRenamed() throws Exception {
        createElsewhere("-ccs.name", "lib1", "-ccs.device", "MSP430F5529", "-ccs.outputType", "staticLibrary", "-ccs.location", temp + "/src/libs/lib1",
            "-ccs.name", "app1", "-ccs.device", "MSP430F5529", "-ccs.references", "lib1", "-ccs.location", temp + "/src/apps/app1");
        // lib1 is found by searching src; app1 is renamed app, and the referenced project takes
        // that name as a prefix, becoming app_lib1.
        ccs.run("importProject", "-ccs.location", temp + "/src/apps/app1", "-ccs.autoImportReferencedProjects",
            "-ccs.referencedProjectSearchDirectory", temp + "/src", "-ccs.renameTo", "app", "-ccs.autoRenameReferencedProjects").expect(0);
        assertContains(inspect(), "Project app [" + temp + "/src/apps/app1] [originalName:\"app1\", origin:\"" + temp + "/src/apps/app1\"]",
            "References: app_lib1", "Project app_lib1 [" + temp + "/src/libs/lib1] [originalName:\"lib1\"");
    }

    @Test
    void twoLocationsInOneRun() throws Exception {
        createElsewhere("-ccs.name", "one", "-ccs.device", "MSP430F5529", "-ccs.location", temp + "/src/one",
            "-ccs.name", "two", "-ccs.device", "MSP430G2553", "-ccs.location", temp + "/src/two");
        ccs.write("spec/bad.projectspec", "<projectSpec>");
        // The unreadable spec makes the run exit 1, but the other locations are still imported;
        // -ccs.copyIntoWorkspace follows the third location, so only two is copied and one stays
        // in src/one.
        String out = ccs.run("importProject", "-ccs.location", temp + "/spec/bad.projectspec", "-ccs.captureProjectspecApplicability",
            "-ccs.location", temp + "/src/one", "-ccs.location", temp + "/src/two", "-ccs.copyIntoWorkspace").expect(1).out();
        assertContains(out, "Cannot read the project spec " + temp + "/spec/bad.projectspec");
        assertContains(inspect(), "Project one [" + temp + "/src/one]", "Project two [" + ccs.workspace + "/two]", "device: MSP430G2553");
    }

    @Test
    void pathVariablesAreDefinedBeforeTheImport() throws Exception {
        createElsewhere("-ccs.name", "app", "-ccs.device", "MSP430F5529", "-ccs.location", temp + "/src/app");
        Path description = temp.resolve("src/app/.project");
        // Adds a link whose location is relative to the path variable COMMON, which is defined
        // only by the import below.
        Files.writeString(description, Files.readString(description).replace("</natures>",
            "</natures><linkedResources><link><name>util.c</name><type>1</type><locationURI>COMMON/util.c</locationURI></link></linkedResources>"));
        ccs.write("common/util.c", "int util(void) { return 1; }\n");

        // Without @scope the variable goes into the workspace preferences.
        ccs.run("importProject", "-ccs.location", temp + "/src/app", "-ccs.copyIntoWorkspace", "-ccs.definePathVariable", "COMMON", temp + "/common").expect(0);
        assertContains(inspect("-ccs.projects", "-ccs.preferences"), "COMMON = " + temp + "/common", "util.c [" + temp + "/common/util.c]");

        ccs.data = temp.resolve("ws2").toString();
        // In the fresh ws2 workspace, @scope project keeps COMMON out of the preferences while the
        // link still resolves.
        ccs.run("importProject", "-ccs.location", temp + "/src/app", "-ccs.definePathVariable", "COMMON", temp + "/common", "@scope", "project").expect(0);
        String out = inspect("-ccs.projects", "-ccs.preferences");
        assertContains(out, "util.c [" + temp + "/common/util.c]");
        assertFalse(out.contains("COMMON = "), out);
    }

    @Test
    void folderWithoutProjectFileIsBadLocation() throws Exception {
        Files.createDirectories(temp.resolve("empty"));
        // An existing folder without a .project file is rejected with exit 1.
        assertContains(ccs.run("importProject", "-ccs.location", temp + "/empty").expect(1).out(),
            "!ERROR: '" + temp + "/empty' is not a project folder: it holds no .project file.");
    }

    private void writeProjectSpec() throws Exception {
        ccs.write("spec/main.c", "int main(void) { return 0; }\n");
        // The device attribute is the alternation MSP430F5.*|MSP430G2553, which among the known
        // devices matches MSP430F5529 and MSP430G2553.
        ccs.write("spec/blink.projectspec", "<projectSpec><project name=\"blink\" device=\"MSP430F5.*|MSP430G2553\">"
            + "<file path=\"main.c\" action=\"copy\" targetDirectory=\"src\"/></project></projectSpec>");
    }

    @Test
    void projectSpecWithDeviceCapturesCopiedFileOrigins() throws Exception {
        writeProjectSpec();
        // -ccs.captureCopiedFileOrigins records where src/main.c was copied from, and the
        // applicability lists each device the spec's pattern matches.
        ccs.run("importProject", "-ccs.location", temp + "/spec/blink.projectspec", "-ccs.device", "MSP430G2553", "-ccs.captureCopiedFileOrigins",
            "-ccs.captureProjectspecApplicability").expect(0);
        assertContains(inspect(), "Project blink [" + ccs.workspace + "/blink] [origin:\"" + temp + "/spec/blink.projectspec\"]",
            "device: MSP430G2553", "src/main.c [" + temp + "/spec/main.c]");
        assertContains(inspect("-ccs.projects:projectSpecApplicability"), "Projectspec applicability:\n\t\tMSP430F5529 [MSP430F5529]\n\t\tMSP430G2553 [MSP430G2553]\n");
    }

    @Test
    void projectSpecWithoutDeviceCapturesApplicability() throws Exception {
        writeProjectSpec();
        // Without -ccs.device the project gets MSP430F5529, one of the matching devices.
        ccs.run("importProject", "-ccs.location", temp + "/spec/blink.projectspec", "-ccs.captureProjectspecApplicability").expect(0);
        String out = inspect("-ccs.projects:projectSpecApplicability");
        assertContains(out, "Projectspec applicability:\n\t\tMSP430F5529 [MSP430F5529]\n\t\tMSP430G2553 [MSP430G2553]\n");
        // MSP430FR5969 does not match the pattern, so it must not be listed.
        assertFalse(out.contains("MSP430FR5969"), out);
        assertContains(inspect(), "device: MSP430F5529");
    }

    @Test
    void projectSpecWithUnknownDeviceIsBadDevice() throws Exception {
        writeProjectSpec();
        // A device name that is not known makes the import exit 1.
        assertContains(ccs.run("importProject", "-ccs.location", temp + "/spec/blink.projectspec", "-ccs.device", "MSP430XYZ").expect(1).out(),
            "!ERROR: Unknown device 'MSP430XYZ'.");
    }

    @Test
    void importSpecImportsItsFolderAndCopiesItsFiles() throws Exception {
        createElsewhere("-ccs.name", "lib", "-ccs.device", "MSP430F5529", "-ccs.location", temp + "/src/lib");
        ccs.write("extra/x.c", "int x;\n");
        ccs.write("extra/y.c", "int y;\n");
        // The project path and the first file path are relative to the importspec's folder; the
        // second file is absolute and, with no targetDirectory, lands in the project root.
        ccs.write("specs/lib.importspec", "<importSpec project=\"../src/lib\"><file path=\"../extra/x.c\" targetDirectory=\"src\"/>"
            + "<file path=\"" + temp + "/extra/y.c\"/></importSpec>");
        ccs.run("importProject", "-ccs.location", temp + "/specs/lib.importspec", "-ccs.copyIntoWorkspace", "-ccs.captureCopiedFileOrigins").expect(0);
        assertContains(inspect(), "Project lib [" + ccs.workspace + "/lib] [origin:\"" + temp + "/specs/lib.importspec\"]",
            "Resources: \n\t\tsrc/x.c\n\t\ty.c\n", "src/x.c [" + temp + "/extra/x.c]\n\t\t\ty.c [" + temp + "/extra/y.c]");
    }

    /** A CCS 3.x project in old/blinky with sources there and in common. */
    private Path writePjt(String type) throws Exception {
        ccs.write("old/blinky/main.c", "int main(void) { return 0; }\n");
        ccs.write("old/blinky/src/led.c", "void led(void) {}\n");
        ccs.write("common/util.c", "int util(void) { return 1; }\n");
        // The lines are joined with CRLF and the paths use backslashes; $(COMMON) must be supplied
        // by -ccs.commonRoot or -ccs.definePathVariable, and $(Proj_dir) stands for the project
        // folder.
        return ccs.write("old/blinky/blinky.pjt", String.join("\r\n", "; Code Composer Project File, Version 2.0", "",
            "[Project Settings]", "ProjectName=\"oldblink\"", "ProjectType=" + type, "CPUFamily=MSP430", "Config=\"Debug\"", "Config=\"Release\"", "",
            "[Source Files]", "Source=\"main.c\"", "Source=\"src\\led.c\"", "Source=\"$(COMMON)\\util.c\"", "",
            "[\"Compiler\" Settings: \"Debug\"]", "Options=-g --define=LEGACY --include_path=\"$(Proj_dir)\\include\"", "",
            "[\"Compiler\" Settings: \"Release\"]", "Options=--opt_level=2", "",
            "[\"Linker\" Settings: \"Debug\"]", "Options=--stack_size=256", ""));
    }

    @Test
    void legacyProjectInPlaceWithCommonRootAndOverwrite() throws Exception {
        String pjt = writePjt("Executable").toString();
        // -ccs.commonRoot maps COMMON to temp/common for this import.
        String[] args = { "-ccs.pjtFile", pjt, "-ccs.commonRoot", "COMMON", temp + "/common" };
        ccs.run("importProject_legacy", args).expect(0);
        String out = inspect();
        // ProjectName rather than the folder gives the name oldblink; the Executable type becomes
        // an executable on a generic device, and Debug's $(Proj_dir) include path resolves to the
        // project folder.
        assertContains(out, "Project oldblink [" + temp + "/old/blinky] [origin:\"" + pjt + "\"]", "Configuration: Debug [active]",
            "Configuration: Release", "output type: executable", "device: Generic MSP430 Device",
            "flags: -g --include_path=" + temp + "/old/blinky --include_path=", "/include --include_path=" + temp + "/old/blinky/include --define=LEGACY\n",
            "flags: --opt_level=2 ", "--stack_size=256", "Resources: \n\t\tmain.c\n\t\tsrc/led.c\n\t\tutil.c [" + temp + "/common/util.c]\n");

        // A second import under the same name fails; with -ccs.overwrite it succeeds, and inspect
        // prints exactly the same output as before.
        assertContains(ccs.run("importProject_legacy", args).expect(1).out(), "!ERROR: A project named 'oldblink' already exists in the workspace.");
        ccs.run("importProject_legacy", "-ccs.pjtFile", pjt, "-ccs.commonRoot", "COMMON", temp + "/common", "-ccs.overwrite").expect(0);
        assertEquals(out, inspect());
    }

    @Test
    void legacyProjectCopiedIntoWorkspaceOrInSubdirectory() throws Exception {
        String pjt = writePjt("Library").toString();
        // -ccs.definePathVariable stores COMMON in the workspace preferences, and copying brings
        // util.c in as a plain file.
        ccs.run("importProject_legacy", "-ccs.pjtFile", pjt, "-ccs.definePathVariable", "COMMON", temp + "/common", "-ccs.copyIntoWorkspace").expect(0);
        assertContains(inspect("-ccs.projects", "-ccs.preferences"), "COMMON = " + temp + "/common", "Project oldblink [" + ccs.workspace + "/oldblink]",
            "output type: staticLibrary", "Resources: \n\t\tmain.c\n\t\tsrc/led.c\n\t\tutil.c\n");
        assertTrue(Files.isRegularFile(ccs.workspace.resolve("oldblink/src/led.c")));

        ccs.data = temp.resolve("ws2").toString();
        // In the fresh ws2 workspace, -ccs.createSubdirectory puts the project in oldblink under
        // the .pjt's folder and links each source from there.
        ccs.run("importProject_legacy", "-ccs.pjtFile", pjt, "-ccs.commonRoot", "COMMON", temp + "/common", "-ccs.createSubdirectory").expect(0);
        assertContains(inspect(), "Project oldblink [" + temp + "/old/blinky/oldblink]", "Resources: \n\t\tmain.c [" + temp + "/old/blinky/main.c]\n"
            + "\t\tsrc/led.c [" + temp + "/old/blinky/src/led.c]\n\t\tutil.c [" + temp + "/common/util.c]\n");
    }

    @Test
    void legacyProjectWithUndefinedVariableFails() throws Exception {
        // With COMMON neither defined nor mapped, the import exits 1 and leaves no project behind.
        String out = ccs.run("importProject_legacy", "-ccs.pjtFile", writePjt("Executable").toString()).expect(1).out();
        assertContains(out, "!ERROR: The variable 'COMMON' of the .pjt file is not defined");
        assertFalse(inspect().contains("Project oldblink"));
    }
}
