/*
 * Tests the modifyProject application against a project P that is created before each test, and
 * checks the results through inspect -ccs.projects output and the files written into the
 * workspace. The fixture installs MSP430, ARM clang and GNU ARM compilers plus an MSPM0 SDK
 * product, then creates P for MSP430F5529 with the hex, objcopy and SysConfig tools enabled, so
 * each test starts with a Debug and a Release configuration. The tests cover combined changes,
 * changes limited to one configuration, compiler reselection when the device changes, and rejected
 * arguments that must leave the project as it was.
 */
package com.ti.ccstudio.apps;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModifyProjectTest {

    @TempDir
    Path temp;

    /**
     * This fixture is rebuilt for every test by createProject below, and the tests read its
     * productDir and workspace.
     */
    Ccs ccs;

    @BeforeEach
    void createProject() throws Exception {
        ccs = new Ccs(temp);
        ccs.compiler("ti-cgt-msp430_21.6.1.LTS");
        ccs.compiler("ti-cgt-armllvm_2.1.3.LTS");
        ccs.compiler("gcc-arm-none-eabi_9.2.1");
        Files.createDirectories(ccs.productDir.resolve("products/com.ti.MSPM0_SDK_1.20.00.05"));
        // The optional tools are enabled here so the tests can later set hex, objcopy and
        // SysConfig flags on P.
        ccs.run("createProject", "-ccs.name", "P", "-ccs.device", "MSP430F5529", "-ccs.enableHexTool", "-ccs.enableObjcopyTool",
            "-ccs.enableSysConfigTool", "-ccs.template", "com.ti.common.project.core.emptyProjectWithMainTemplate").expect(0);
    }

    /**
     * One modifyProject call changes the device, toolchain, linker command file, runtime library,
     * products and every tool's flags. The test then checks the Debug section of inspect, the
     * prefs file and the copied command file.
     */
    @Test
    void modificationsShowInInspect() throws Exception {
        Path cmd = ccs.write("in/mspm0.cmd", "/* m0 */");
        Path rts = ccs.write("in/rts.a", "lib");
        // @prepend puts -DFIRST ahead of the existing compiler flags, which is why Debug is
        // expected to read -DFIRST -D__MSP430F5529__. @files main.c applies -O3 to that file only.
        ccs.run("modifyProject", "-ccs.project", "P", "-ccs.device", "Cortex M.MSPM0G3507", "-ccs.toolChain", "TICLANG",
            "-ccs.cmd", cmd.toString(), "-ccs.rts", rts.toString(), "-ccs.products", "com.ti.MSPM0_SDK",
            "-ccs.setCompilerOptions", "-DFIRST", "@prepend", "-ccs.setCompilerOptions", "-O3", "@files", "main.c",
            "-ccs.setLinkerOptions", "-Wl,--stack_size=1024", "-ccs.setHexOptions", "--motorola",
            "-ccs.setObjcopyOptions", "-O srec", "-ccs.setSysConfigOptions", "--context=system").expect(0);
        String out = ccs.run("inspect", "-ccs.projects", "P").expect(0).out();
        // Cuts the output between the Debug and Release headings so the assertions cover Debug
        // only. This relies on Debug being printed before Release.
        String debug = out.substring(out.indexOf("Configuration: Debug"), out.indexOf("Configuration: Release"));
        assertTrue(debug.contains("device: Cortex M.MSPM0G3507 [MSPM0G3507]\n\t\t\tvariant: CORTEX_M0 [ARM]"), debug);
        assertTrue(debug.contains("tool version: TICLANG v2.1.3.LTS\n\t\t\toutput format: ELF\n\t\t\tlinker command file: mspm0.cmd\n"
            + "\t\t\truntime library: rts.a"), debug);
        assertTrue(debug.contains("Arm Compiler:") && debug.contains(" -DFIRST -D__MSP430F5529__"), debug);
        assertTrue(debug.contains("-Wl,--stack_size=1024") && debug.contains("flags: --motorola\n") && debug.contains("flags: -O srec\n"), debug);
        assertTrue(debug.contains("flags: --context=system"), debug);
        assertTrue(out.contains("product: com.ti.MSPM0_SDK [MSPM0 SDK]\n\t\t\t\tspecified version: 1.20.00.05"), out);
        String settings = Files.readString(ccs.workspace.resolve("P/.settings/com.ti.ccstudio.project.core.prefs"));
        assertTrue(settings.contains("Release.compiler@main.c.OPT_LEVEL=O3"), settings);
        // The file given with -ccs.cmd is copied into the project folder under its own name.
        assertTrue(Files.isRegularFile(ccs.workspace.resolve("P/mspm0.cmd")));
    }

    /**
     * With -ccs.configuration Debug, the output format, compiler version and flags change in Debug
     * only, and Release keeps ELF and its --opt_level=2 flags.
     */
    @Test
    void aConfigurationLimitsTheModification() throws Exception {
        ccs.run("modifyProject", "-ccs.project", "P", "-ccs.configuration", "Debug", "-ccs.outputFormat", "COFF",
            "-ccs.toolVersion", "21.6.1.LTS", "-ccs.setCompilerOptions", "--opt_level=4").expect(0);
        String out = ccs.run("inspect", "-ccs.projects", "P").expect(0).out();
        // Release prints last, so everything from its heading onward is the Release section.
        String release = out.substring(out.indexOf("Configuration: Release"));
        assertTrue(out.contains("output format: COFF") && out.contains("flags: --opt_level=4 -g"), out);
        assertTrue(release.contains("output format: ELF") && release.contains("flags: --opt_level=2 --include_path"), release);
    }

    /**
     * Moving a GNU ARM project to MSP430F5529 switches it to the installed TI MSP430 compiler.
     * Moving it to a C28 core with no installed compiler exits 1 and leaves the device at
     * MSP430F5529.
     */
    @Test
    void aNewDeviceTakesACompilerThatSupportsIt() throws Exception {
        ccs.run("createProject", "-ccs.name", "G", "-ccs.device", "Cortex M.MSPM0G3507", "-ccs.toolChain", "GNU").expect(0);
        ccs.run("modifyProject", "-ccs.project", "G", "-ccs.device", "MSP430F5529").expect(0);
        String out = ccs.run("inspect", "-ccs.projects", "G").expect(0).out();
        assertTrue(out.contains("tool version: TI v21.6.1.LTS") && out.contains("ti-cgt-msp430_21.6.1.LTS/bin/cl430"), out);
        out = ccs.run("modifyProject", "-ccs.project", "G", "-ccs.device", "TMS320C28XX.TMS320F28379D").expect(1).out();
        assertTrue(out.contains("!ERROR: No compiler for 'TMS320C28XX.TMS320F28379D' is installed."), out);
        out = ccs.run("inspect", "-ccs.projects", "G").expect(0).out();
        // The failed change must not have written anything that mentions C28.
        assertTrue(out.contains("device: MSP430F5529") && !out.contains("C28"), out);
    }

    /**
     * Each bad argument exits 1 with an error, and most also print a note listing the valid
     * choices. The inspect that follows must show none of the rejected values applied.
     */
    @Test
    void invalidArgumentsAreReported() throws Exception {
        String out = ccs.run("modifyProject", "-ccs.project", "Q").expect(1).out();
        assertTrue(out.contains("!ERROR: The project 'Q' does not exist or is closed."), out);
        out = ccs.run("modifyProject", "-ccs.project", "P", "-ccs.configuration", "Final").expect(1).out();
        assertTrue(out.contains("!ERROR: The build configuration 'Final' does not exist in project 'P'."), out);
        out = ccs.run("modifyProject", "-ccs.project", "P", "-ccs.device", "NOPE").expect(1).out();
        assertTrue(out.contains("!ERROR: Unknown device 'NOPE'.\n!NOTE: These devices are available:\n\n\tDevice family: MSP430"), out);
        out = ccs.run("modifyProject", "-ccs.project", "P", "-ccs.endianness", "big").expect(1).out();
        assertTrue(out.contains("does not support the endianness 'big'.\n!NOTE: The device supports these endianness types:\n\n\tlittle"), out);
        // Only the installed MSP430 compiler version 21.6.1.LTS is offered for the project's
        // toolchain.
        out = ccs.run("modifyProject", "-ccs.project", "P", "-ccs.toolVersion", "3.0").expect(1).out();
        assertTrue(out.contains("!NOTE: These versions can be given to -ccs.toolVersion:\n\n\t21.6.1.LTS\n"), out);
        out = ccs.run("modifyProject", "-ccs.project", "P", "-ccs.products", "com.ti.NONE").expect(1).out();
        assertTrue(out.contains("!ERROR: Unknown product 'com.ti.NONE'.") && out.contains("\tcom.ti.MSPM0_SDK [MSPM0 SDK]"), out);
        out = ccs.run("inspect", "-ccs.projects", "P").expect(0).out();
        assertTrue(out.contains("Products: <none>") && out.contains("device: MSP430F5529") && !out.contains("big"), out);

        Path settings = ccs.workspace.resolve("P/.settings/com.ti.ccstudio.project.core.prefs");
        // Rewrites the stored device to an id the device data does not know, so even the valid
        // endianness little is expected to fail with exit 1.
        Files.writeString(settings, Files.readString(settings).replace("device=MSP430F5529", "device=MSP430F9999"));
        ccs.run("modifyProject", "-ccs.project", "P", "-ccs.endianness", "little").expect(1);
    }
}
