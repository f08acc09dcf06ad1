/*
 * Tests createProject, and the inspect output that follows from it, by running both through Ccs on
 * a temporary workspace. Before each test, install sets up two versions of one compiler and a GNU
 * compiler as bare folders, a device linker command file and one product folder, so devices, tool
 * versions and products can be chosen and listed. Tests create projects from argument lists, then
 * read the inspect output, the .project file or the stored .settings prefs to check what was kept.
 * The create and inspect helpers require exit 0, while failing cases call ccs.run directly and
 * expect 1.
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

class CreateProjectTest {

    /**
     * A fresh folder for each test, holding the workspace, the product directory and any input
     * files the test writes.
     */
    @TempDir
    Path temp;

    Ccs ccs;

    @BeforeEach
    void install() throws Exception {
        ccs = new Ccs(temp);
        // With no program names, compiler only makes the empty bin folder; the folder name carries
        // the version, and the toolVersion error lists 21.6.1.LTS ahead of 20.2.7.LTS.
        ccs.compiler("ti-cgt-msp430_21.6.1.LTS");
        ccs.compiler("ti-cgt-msp430_20.2.7.LTS");
        ccs.compiler("gcc-arm-none-eabi_9.2.1");
        // createProject copies this linker command file into a new project for that device unless
        // -ccs.cmd names another.
        Files.writeString(Files.createDirectories(ccs.productDir.resolve("ccs_base/msp430/include")).resolve("lnk_msp430f5529.cmd"), "/* device */");
        // inspect reports this folder as the product com.ti.MSP430_SDK at version 3.80.00.01.
        Files.createDirectories(ccs.productDir.resolve("products/com.ti.MSP430_SDK_3.80.00.01"));
    }

    /**
     * Runs createProject, fails the test unless it exits 0, and returns the captured output.
     */
    private String create(String... args) throws Exception {
        return ccs.run("createProject", args).expect(0).out();
    }

    /**
     * Runs inspect, fails the test unless it exits 0, and returns the captured output.
     */
    private String inspect(String... args) throws Exception {
        return ccs.run("inspect", args).expect(0).out();
    }

    @Test
    void createsAProjectWithTheDeviceDefaults() throws Exception {
        assertTrue(create("-ccs.name", "P", "-ccs.device", "MSP430F5529").contains("Creating project 'P'..."));
        assertTrue(Files.isRegularFile(ccs.workspace.resolve("P/.project")));
        // The device's linker command file is copied into the project unchanged.
        assertEquals("/* device */", Files.readString(ccs.workspace.resolve("P/lnk_msp430f5529.cmd")));
        String out = inspect("-ccs.projects", "P");
        assertTrue(out.contains("Project P [" + ccs.workspace.resolve("P") + "]"), out);
        // Given only a name and a device, Debug is the active configuration, building an
        // executable P.out with the 21.6.1.LTS tools rather than 20.2.7.LTS.
        assertTrue(out.contains("Configuration: Debug [active]\n\t\t\tbuild artifact: P.out\n\t\t\toutput type: executable\n"
            + "\t\t\tdevice: MSP430F5529 [MSP430F5529]\n\t\t\tvariant: MSP430X [MSP430]\n\t\t\tendianness: little\n"
            + "\t\t\ttool version: TI v21.6.1.LTS\n\t\t\toutput format: ELF\n\t\t\tlinker command file: lnk_msp430f5529.cmd"), out);
        // Release optimises at level 2, while Debug turns optimisation off and adds -g; the
        // project folder is on the include path.
        assertTrue(out.contains("Configuration: Release\n") && out.contains("flags: --opt_level=2 --include_path="), out);
        assertTrue(out.contains("flags: --opt_level=off -g --include_path=" + ccs.workspace.resolve("P")), out);
    }

    @Test
    void projectArgumentsSetTheProjectsKind() throws Exception {
        Path location = temp.resolve("elsewhere/A");
        // Each -ccs.name starts a new project, and the options that follow apply to it until the
        // next -ccs.name, so A and B are made in one run.
        create("-ccs.name", "A", "-ccs.device", "MSP430F5529", "-ccs.location", location.toString(), "-ccs.outputType", "staticLibrary",
            "-ccs.toolVersion", "20.2.7.LTS", "-ccs.outputFormat", "COFF", "-ccs.configurations", "One", "Two",
            "-ccs.defaultConfiguration", "Two", "-ccs.artifactName", "libA", "-ccs.artifactExtension", "a",
            "-ccs.name", "B", "-ccs.device", "Cortex M.MSPM0G3507", "-ccs.toolChain", "GNU", "-ccs.references", "A");
        // -ccs.location puts A outside the workspace, so no folder A is made in the workspace.
        assertTrue(Files.isRegularFile(location.resolve(".project")) && !Files.exists(ccs.workspace.resolve("A")));
        String out = inspect("-ccs.projects", "A", "B");
        assertTrue(out.contains("Project A [" + location + "]") && out.contains("Configuration: One\n\t\t\tbuild artifact: libA.a\n"
            + "\t\t\toutput type: staticLibrary"), out);
        assertTrue(out.contains("Configuration: Two [active]") && out.contains("tool version: TI v20.2.7.LTS\n\t\t\toutput format: COFF"), out);
        // A static library gets an archiver in place of a linker.
        assertTrue(out.contains("MSP430 Archiver:") && !out.contains("MSP430 Linker:"), out);
        // B references A, and B's GNU compiler defaults to -O0 -g with the project folder on -I
        // and the device as a define.
        assertTrue(out.contains("References: A\n") && out.contains("references: A:[Active]") && out.contains("tool version: GNU v9.2.1"), out);
        assertTrue(out.contains("GNU Compiler:") && out.contains("flags: -O0 -g -I" + ccs.workspace.resolve("B") + " -DMSPM0G3507"), out);
    }

    @Test
    void optionArgumentsSetTheTools() throws Exception {
        // Each @ word modifies the option just before it: @prepend puts FIRST ahead of the device
        // define, @files limits ONLY_MAIN to main.c, and the two @configurations give
        // --diag_warning=225 to Release only and the post-build step to Debug only.
        create("-ccs.name", "P", "-ccs.device", "MSP430F5529",
            "-ccs.setCompilerOptions", "--define=FIRST --opt_level=3 --gen_func_subsections=on", "@prepend",
            "-ccs.setCompilerOptions", "--define=ONLY_MAIN", "@files", "main.c",
            "-ccs.setCompilerOptions", "--diag_warning=225", "@configurations", "Release",
            "-ccs.setLinkerOptions", "--stack_size=512 --library=extra.lib",
            "-ccs.enableHexTool", "-ccs.setHexOptions", "--ti_txt --romwidth=16",
            "-ccs.setPreBuildStep", "echo before", "-ccs.setPostBuildStep", "echo after", "@configurations", "Debug",
            "-ccs.setBuildOption", "com.ti.ccstudio.buildDefinitions.MSP430_21.6.linkerID.HEAP_SIZE", "300");
        String out = inspect("-ccs.projects", "P", "-ccs.projects:showBuildOptions");
        // The Debug block ends where Release begins, so each check below sees a single
        // configuration.
        String debug = out.substring(out.indexOf("Configuration: Debug"), out.indexOf("Configuration: Release"));
        // --opt_level=3 replaces Debug's default of off rather than adding a second level.
        assertTrue(debug.contains("flags: --opt_level=3 -g --include_path=" + ccs.workspace.resolve("P")), debug);
        assertTrue(debug.contains("--define=FIRST --define=__MSP430F5529__ --gen_func_subsections=on\n"), debug);
        assertTrue(debug.contains("Pre-define NAME : \n\t\t\t\t\t\t\t\tFIRST\n\t\t\t\t\t\t\t\t__MSP430F5529__\n"), debug);
        // The setBuildOption id sets the heap size to 300, which is listed among the linker flags
        // next to the stack size.
        assertTrue(debug.contains("flags: -mP.map --heap_size=300 --stack_size=512") && debug.contains("--library=extra.lib"), debug);
        assertTrue(debug.contains("MSP430 Hex Utility:") && debug.contains("flags: --ti_txt --romwidth=16"), debug);
        assertTrue(debug.contains("pre-build step: echo before\n\t\t\tpost-build step: echo after"), debug);
        // Options given for one file or for Release must not appear in Debug's configuration-level
        // flags.
        assertFalse(debug.contains("diag_warning=225") || debug.contains("ONLY_MAIN"), debug);
        String release = out.substring(out.indexOf("Configuration: Release"));
        assertTrue(release.contains("--diag_warning=225") && release.contains("post-build step: <none>"), release);
        String settings = Files.readString(ccs.workspace.resolve("P/.settings/com.ti.ccstudio.project.core.prefs"));
        assertTrue(settings.contains("Debug.compiler@main.c.DEFINE=FIRST\\n__MSP430F5529__\\nONLY_MAIN"), settings);
    }

    @Test
    void fileVariableTemplateAndProductArguments() throws Exception {
        Path cmd = ccs.write("in/my.cmd", "/* mine */");
        Path rts = ccs.write("in/rts.lib", "lib");
        Path util = ccs.write("in/util.c", "int util;");
        Path linked = ccs.write("in/linked.c", "int linked;");
        // @dir sets the folder a copied or linked file goes into and @virtual makes that folder
        // virtual; @scope limits where a path or build variable is stored, and @type sets the kind
        // of a build variable.
        create("-ccs.name", "P", "-ccs.device", "MSP430F5529", "-ccs.cmd", cmd.toString(), "-ccs.rts", rts.toString(),
            "-ccs.copyFile", util.toString(), "@dir", "src", "-ccs.linkFile", linked.toString(), "@dir", "virt", "@virtual",
            "-ccs.definePathVariable", "IN", temp.resolve("in").toString(),
            "-ccs.definePathVariable", "MINE", "/opt/mine", "@scope", "project",
            "-ccs.defineBuildVariable", "GLOBAL_VAR", "g",
            "-ccs.defineBuildVariable", "PROJECT_DIR", "/opt", "@type", "dir", "@scope", "project",
            "-ccs.defineBuildVariable", "RELEASE_FILE", "r.txt", "@type", "file", "@scope", "configuration", "@configurations", "Release",
            "-ccs.template", "com.ti.common.project.core.emptyProjectWithMainTemplate", "-ccs.products", "com.ti.MSP430_SDK");
        Path project = ccs.workspace.resolve("P");
        assertTrue(Files.isRegularFile(project.resolve("src/util.c")) && Files.readString(project.resolve("main.c")).contains("int main(void)"));
        // -ccs.cmd takes the place of the device's linker command file, and a virtual folder is
        // not created on disk.
        assertFalse(Files.exists(project.resolve("lnk_msp430f5529.cmd")) || Files.exists(project.resolve("virt")));
        String out = inspect("-ccs.projects", "P");
        assertTrue(out.contains("linker command file: my.cmd\n\t\t\truntime library: rts.lib"), out);
        // Linked files such as rts.lib and virt/linked.c show their targets in brackets; copied
        // ones such as my.cmd and src/util.c do not.
        assertTrue(out.contains("\tResources: \n\t\tmain.c\n\t\tmy.cmd\n\t\trts.lib [" + rts + "]\n\t\tsrc/util.c\n\t\tvirt/linked.c [" + linked + "]"), out);
        // Debug lists only the project-scope PROJECT_DIR, while Release adds the
        // configuration-scope RELEASE_FILE.
        assertTrue(out.contains("build variables: \n\t\t\t\tdir PROJECT_DIR = /opt\n\n")
            && out.contains("build variables: \n\t\t\t\tdir PROJECT_DIR = /opt\n\t\t\t\tfile RELEASE_FILE = r.txt"), out);
        assertTrue(out.contains("product: com.ti.MSP430_SDK [MSP430 SDK]\n\t\t\t\tspecified version: 3.80.00.01"), out);
        assertTrue(out.contains("Linked resources:\n\t\t\trts.lib [" + rts + "]\n\t\t\tvirt/linked.c"), out);
        // listVariables prints the variables, built-in ones such as ProjName included, and leaves
        // out the resource listing.
        out = inspect("-ccs.projects", "P", "-ccs.projects:listVariables");
        assertTrue(out.contains("GLOBAL_VAR = g") && out.contains("ProjName = P") && !out.contains("Resources"), out);
        // The project-scope path variable is stored in .project as a file URI.
        assertTrue(Files.readString(project.resolve(".project")).contains("<name>MINE</name>\n\t\t\t<value>file:/opt/mine</value>"));
        out = inspect("-ccs.preferences");
        // IN and GLOBAL_VAR, given with no @scope, show up in the workspace preferences.
        assertTrue(out.contains("Resource path variables:\n\tIN = " + temp.resolve("in")), out);
        assertTrue(out.contains("Global build variables: \n\tstring GLOBAL_VAR = g"), out);
    }

    @Test
    void projectSpecCreatesItsProjects() throws Exception {
        ccs.write("spec/src/blink.c", "int main(void) { return 0; }");
        ccs.write("spec/src/shared.c", "int shared;");
        // The options on the project element apply to both configurations, and Small adds -Os;
        // blink.c is copied into app, and shared.c is linked.
        ccs.write("spec/blinky.projectspec", "<projectSpec><project name=\"blinky\" device=\"Cortex M.MSPM0G3507\" toolChain=\"GNU\""
            + " compilerBuildOptions=\"-DBLINK\"><configuration name=\"Debug\"/><configuration name=\"Small\" compilerBuildOptions=\"-Os\"/>"
            + "<file path=\"src/blink.c\" action=\"copy\" targetDirectory=\"app\"/><file path=\"src/shared.c\" action=\"link\"/></project></projectSpec>");
        // The spec is given twice; the second use is followed by -ccs.name and -ccs.device, which
        // make a second project named copy on another device.
        String out = ccs.run("createProject", "-ccs.projectSpec", "spec/blinky.projectspec",
            "-ccs.projectSpec", "spec/blinky.projectspec", "-ccs.name", "copy", "-ccs.device", "Cortex M.TM4C123GH6PM").expect(0).out();
        assertTrue(out.contains("Creating project 'blinky'...") && out.contains("Creating project 'copy'..."), out);
        out = inspect("-ccs.projects");
        assertTrue(out.contains("Project blinky [" + ccs.workspace.resolve("blinky") + "] [origin:\"" + temp.resolve("spec/blinky.projectspec") + "\"]"), out);
        // Small's own -Os comes first, and the project's -DBLINK comes after the device define.
        assertTrue(out.contains("Configuration: Small\n") && out.contains("flags: -Os -g -I" + ccs.workspace.resolve("blinky") + " -DMSPM0G3507 -DBLINK"), out);
        assertTrue(out.contains("\t\tapp/blink.c\n\t\tshared.c [" + temp.resolve("spec/src/shared.c") + "]"), out);
        assertTrue(out.contains("Project copy [") && out.contains("device: Cortex M.TM4C123GH6PM"), out);
    }

    @Test
    void listsTheBuildOptionsOfTheToolChain() throws Exception {
        // Listing the build options prints the tool chain's options and exits 1 without creating
        // the project.
        String out = ccs.run("createProject", "-ccs.name", "P", "-ccs.device", "Cortex M.MSPM0G3507", "-ccs.toolChain", "GNU",
            "-ccs.listBuildOptions").expect(1).out();
        assertTrue(out.contains("\tTool: GNU Compiler\n\t\tenum    : [Optimization level]\n\t\t         -O0 [none]"), out);
        assertTrue(out.contains("\t\tstring  : -I [Include paths (-I)]") && out.contains("\tTool: GNU Archiver"), out);
        // listBuildOptionIDs prints the full option ids, the form that -ccs.setBuildOption takes.
        out = ccs.run("createProject", "-ccs.name", "P", "-ccs.device", "MSP430F5529", "-ccs.listBuildOptionIDs").expect(1).out();
        assertTrue(out.contains("\t\tboolean : com.ti.ccstudio.buildDefinitions.MSP430_21.6.compilerID.DEBUG [Full symbolic debug]"), out);
        assertFalse(Files.exists(ccs.workspace.resolve("P")));
    }

    @Test
    void invalidArgumentsAreListed() throws Exception {
        // Each invalid value makes the run exit 1 with an error followed by the list of valid
        // choices.
        String out = ccs.run("createProject", "-ccs.name", "P", "-ccs.device", "NOPE").expect(1).out();
        assertTrue(out.contains("!ERROR: The device is not given or not known.\n!NOTE: These devices are available:\n\n\tDevice family: MSP430\n\t\tMSP430F5529\n"), out);
        assertTrue(out.contains("\t\tTMS320C28XX.TMS320F28027 [TMS320F28027]"), out);
        out = ccs.run("createProject", "-ccs.name", "P", "-ccs.device", "MSP430F5529", "-ccs.endianness", "big").expect(1).out();
        assertTrue(out.contains("does not support the endianness 'big'.\n!NOTE: The device supports these endianness types:\n\n\tlittle\n"), out);
        out = ccs.run("createProject", "-ccs.name", "P", "-ccs.device", "MSP430F5529", "-ccs.toolVersion", "1.0").expect(1).out();
        assertTrue(out.contains("These versions can be given to -ccs.toolVersion:\n\n\t21.6.1.LTS\n\t20.2.7.LTS\n"), out);
        out = ccs.run("createProject", "-ccs.name", "P", "-ccs.device", "MSP430F5529", "-ccs.template", "nope").expect(1).out();
        assertTrue(out.contains("These templates are available:\n\n\tEmpty Projects\n\t\tcom.ti.common.project.core.emptyProjectTemplate"), out);
        assertTrue(out.contains("\tBasic Examples\n") && out.contains("\t\tAssembly\n\t\t\tcom.ti.common.project.core.emptyAssemblyProjectTemplate"), out);
        out = ccs.run("createProject", "-ccs.name", "P", "-ccs.device", "MSP430F5529", "-ccs.products", "nope").expect(1).out();
        assertTrue(out.contains("!ERROR: Unknown product 'nope'.") && out.contains("\tcom.ti.MSP430_SDK [MSP430 SDK]"), out);
        // A product version can follow the id after a colon; a version that is not installed makes
        // the run list the installed ones.
        out = ccs.run("createProject", "-ccs.name", "P", "-ccs.device", "MSP430F5529", "-ccs.products", "com.ti.MSP430_SDK:9.0").expect(1).out();
        assertTrue(out.contains("Version 9.0 of the product 'com.ti.MSP430_SDK' is not installed.") && out.contains("\t3.80.00.01"), out);
        // None of the failed runs leaves a project folder behind.
        assertFalse(Files.exists(ccs.workspace.resolve("P")));
    }

    @Test
    void existingProjectsAreReplacedOrKeptOnlyWhenAsked() throws Exception {
        create("-ccs.name", "P", "-ccs.device", "MSP430F5529", "-ccs.template", "com.ti.common.project.core.emptyProjectWithMainTemplate");
        // Without -ccs.overwrite an existing project name is an error; overwrite full replaces the
        // project, so the template's main.c is gone.
        String out = ccs.run("createProject", "-ccs.name", "P", "-ccs.device", "MSP430F5529").expect(1).out();
        assertTrue(out.contains("!ERROR: A resource named 'P' already exists in the workspace."), out);
        create("-ccs.name", "P", "-ccs.device", "MSP430F5529", "-ccs.overwrite", "full");
        assertFalse(Files.exists(ccs.workspace.resolve("P/main.c")));
        // A plain folder K in the workspace, not a project, gives a different error; overwrite
        // keep builds the project around the existing keep.c.
        ccs.write("workspace/K/keep.c", "int keep;");
        out = ccs.run("createProject", "-ccs.name", "K", "-ccs.device", "MSP430F5529").expect(1).out();
        assertTrue(out.contains("!ERROR: The folder '" + ccs.workspace.resolve("K") + "' already exists."), out);
        create("-ccs.name", "K", "-ccs.device", "MSP430F5529", "-ccs.overwrite", "keep");
        assertTrue(inspect("-ccs.projects", "K").contains("\tResources: \n\t\tkeep.c\n\t\tlnk_msp430f5529.cmd\n"));
    }

    @Test
    void inspectWarnsOfMissingAndClosedProjects() throws Exception {
        create("-ccs.name", "A", "-ccs.device", "MSP430F5529", "-ccs.name", "B", "-ccs.device", "MSP430F5529");
        Path away = temp.resolve("away");
        // The inspect run opens the workspace while B's folder is away, which closes B; B stays
        // closed after the folder returns.
        Files.move(ccs.workspace.resolve("B"), away);
        inspect("-ccs.preferences");
        Files.move(away, ccs.workspace.resolve("B"));
        String out = inspect("-ccs.projects");
        assertTrue(out.contains("!WARNING: The project 'B' is closed.") && out.contains("Project A ["), out);
        // Each named project gets its own warning: B for being closed and C for not existing.
        out = inspect("-ccs.projects", "A", "B", "C");
        assertTrue(out.contains("!WARNING: The project 'B' is closed.") && out.contains("!WARNING: The project 'C' does not exist."), out);
    }

    @Test
    void inspectShowsAnUnknownDeviceAsUnresolved() throws Exception {
        create("-ccs.name", "A", "-ccs.device", "MSP430F5529");
        Path settings = ccs.workspace.resolve("A/.settings/com.ti.ccstudio.project.core.prefs");
        // Changing the stored device to an unknown one makes inspect show the device and variant
        // as unresolved and the effective tool version as not available.
        Files.writeString(settings, Files.readString(settings).replace("device=MSP430F5529", "device=MSP430F9999"));
        String out = inspect("-ccs.projects", "A");
        assertTrue(out.contains("device: MSP430F9999 [<unresolved>]\n\t\t\tvariant: <unresolved>\n") && out.contains("External resource dependencies:"), out);
        assertTrue(out.contains("specified version: TI v21.6.1.LTS\n\t\t\t\teffective version: <not available>"), out);
    }
}
