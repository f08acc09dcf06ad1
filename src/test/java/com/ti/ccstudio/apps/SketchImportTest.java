/*
 * Tests importSketch, which turns an Energia sketch folder into a workspace project for a board
 * listed in a platform's boards.txt. The fixtures lay out an Energia product folder with
 * boards.txt and, where needed, variant and core sources, and write sketch files with Ccs.write.
 * Each test then runs the import and checks the created project files, the prefs and the inspect
 * output. Sketch paths are given both absolute and relative to the temporary folder, and one test
 * builds the imported sketch and runs the resulting executable.
 */
package com.ti.ccstudio.apps;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SketchImportTest {

    @TempDir
    Path temp;

    /**
     * Builds an MSP430 Energia platform with two boards, where f5529 names a variant folder that
     * exists and g2553 has no variant. It also writes a blink sketch folder with an extra header
     * that the import must copy.
     */
    private Ccs energia() throws Exception {
        Ccs ccs = new Ccs(temp);
        ccs.compiler("ti-cgt-msp430_21.6.1.LTS");
        // createDirectories returns the variant folder, and the two getParent calls climb from
        // variants/launchpad_f5529 back to hardware/msp430, where boards.txt belongs.
        Path platform = Files.createDirectories(ccs.productDir.resolve("energia-1.8.10E23/hardware/msp430/variants/launchpad_f5529")).getParent().getParent();
        Files.writeString(platform.resolve("boards.txt"), "f5529.name=LaunchPad w/ msp430f5529\nf5529.build.mcu=MSP430F5529\n"
            + "f5529.build.variant=launchpad_f5529\ng2553.name=LaunchPad w/ msp430g2553\ng2553.build.mcu=MSP430G2553\n");
        ccs.write("sketches/blink/blink.ino", "void setup() {}\nvoid loop() {}\n");
        ccs.write("sketches/blink/led.h", "#define LED 1\n");
        return ccs;
    }

    /**
     * One call imports two sketches. The first takes the project name blink from its sketch file
     * and gets the multitasking flag, and the second is named blink2 by -ccs.projectName.
     */
    @Test
    void importsSketchesAsProjectsForTheBoardsDevice() throws Exception {
        Ccs ccs = energia();
        String sketch = temp.resolve("sketches/blink/blink.ino").toString();
        ccs.run("importSketch", "-ccs.sketchFile", sketch, "-ccs.boardId", "f5529", "-ccs.enableMultiTasking",
            "-ccs.sketchFile", "sketches/blink/blink.ino", "-ccs.boardId", "g2553", "-ccs.projectName", "blink2").expect(0);
        Path project = ccs.workspace.resolve("blink");
        assertTrue(Files.isRegularFile(project.resolve("blink.ino")) && Files.isRegularFile(project.resolve("led.h")));
        // The variant folder is referenced by a location entry in .project rather than copied into
        // the project.
        assertTrue(Files.readString(project.resolve(".project")).contains("variants/launchpad_f5529/</location>"));
        assertTrue(Files.readString(project.resolve(".settings/com.ti.ccstudio.project.core.prefs")).contains("energiaMultiTasking=true"));
        String out = ccs.run("inspect", "-ccs.projects").expect(0).out();
        // inspect shows the sketch path as the project's origin.
        assertTrue(out.contains("Project blink [" + project + "] [origin:\"" + sketch + "\"]") && out.contains("device: MSP430F5529 [MSP430F5529]"), out);
        assertTrue(out.contains("Project blink2 [") && out.contains("device: MSP430G2553 [MSP430G2553]"), out);

        // A stray file shows that -ccs.overwrite replaces the project folder, and multitasking
        // reverts to false because it was not given again.
        Files.writeString(project.resolve("extra.c"), "int extra;");
        ccs.run("importSketch", "-ccs.sketchFile", sketch, "-ccs.boardId", "f5529", "-ccs.overwrite").expect(0);
        assertFalse(Files.exists(project.resolve("extra.c")));
        assertTrue(Files.readString(project.resolve(".settings/com.ti.ccstudio.project.core.prefs")).contains("energiaMultiTasking=false"));
    }

    /**
     * Builds a minimal Energia core whose main calls setup and loop, imports the led sketch with
     * -ccs.autoBuild, and runs the built led.out. The output led 42 shows that LED came from
     * Energia.h.
     */
    @Test
    void autoBuildBuildsTheSketch() throws Exception {
        Ccs ccs = new Ccs(temp);
        ccs.compiler("gcc-arm-none-eabi_9.2.1", "arm-none-eabi-gcc");
        Path platform = Files.createDirectories(ccs.productDir.resolve("energia-1.0.3/hardware/msp432/variants/m0")).getParent().getParent();
        Files.writeString(platform.resolve("boards.txt"), "m0.name=LaunchPad w/ MSPM0G3507\nm0.build.mcu=Cortex M.MSPM0G3507\n"
            + "m0.build.core=msp432\nm0.build.variant=m0\n");
        Path core = Files.createDirectories(platform.resolve("cores/msp432"));
        Files.writeString(core.resolve("Energia.h"), "#define LED 42\nvoid setup(void);\nvoid loop(void);\n");
        Files.writeString(core.resolve("main.cpp"), "#include \"Energia.h\"\nint main() { setup(); loop(); return 0; }\n");
        ccs.write("sketches/led/led.ino", "#include <stdio.h>\nvoid setup() { printf(\"led %d\\n\", LED); }\nvoid loop() {}\n");
        ccs.write("sketches/bad/bad.ino", "void setup() {}\nvoid loop() { undefined(); }\n");
        String out = ccs.run("importSketch", "-ccs.sketchFile", "sketches/led/led.ino", "-ccs.boardId", "m0", "-ccs.autoBuild").expect(0).out();
        // The .ino is compiled as C++ with Energia.h force-included, so LED is defined even though
        // the sketch never includes that header.
        assertTrue(out.contains("-x c++ -include Energia.h -o \"" + ccs.workspace.resolve("led/Debug/led.o") + "\""), out);
        // The built file is started directly as a host process, so the compiler set up for this
        // test must produce executables for the machine running it.
        Process led = new ProcessBuilder(ccs.workspace.resolve("led/Debug/led.out").toString()).start();
        assertTrue(new String(led.getInputStream().readAllBytes()).equals("led 42\n"));
        ccs.run("importSketch", "-ccs.sketchFile", "sketches/bad/bad.ino", "-ccs.boardId", "m0", "-ccs.autoBuild").expect(2);
        out = ccs.run("inspect", "-ccs.projects", "bad", "-ccs.projects:listErrors").expect(0).out();
        assertTrue(out.contains("Errors: 1\n\t\t/bad/bad.ino:2: "), out);
    }

    /**
     * Errors are checked in turn: Energia not installed, a sketch file that does not exist, and an
     * unknown board id with the available boards listed per platform. None of these may leave a
     * blink project behind.
     */
    @Test
    void reportsMissingEnergiaSketchesAndBoards() throws Exception {
        Ccs ccs = new Ccs(temp);
        String out = ccs.run("importSketch", "-ccs.sketchFile", "blink.ino", "-ccs.boardId", "f5529").expect(1).out();
        assertTrue(out.contains("!ERROR: Energia is not installed in the product folder."), out);
        ccs = energia();
        out = ccs.run("importSketch", "-ccs.sketchFile", "sketches/none.ino", "-ccs.boardId", "f5529").expect(1).out();
        assertTrue(out.contains("!ERROR: The sketch file '" + temp.resolve("sketches/none.ino") + "' does not exist."), out);
        out = ccs.run("importSketch", "-ccs.sketchFile", "sketches/blink/blink.ino", "-ccs.boardId", "nope").expect(1).out();
        assertTrue(out.contains("!ERROR: Unknown board id.\n!NOTE: These boards are available:\n\n\tPlatform: msp430\n"
            + "\t\tf5529 [LaunchPad w/ msp430f5529]\n\t\tg2553 [LaunchPad w/ msp430g2553]\n"), out);
        assertFalse(Files.exists(ccs.workspace.resolve("blink")));
    }
}
