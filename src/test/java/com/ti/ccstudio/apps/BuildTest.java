/*
 * Tests the buildProject application end to end by running it through Ccs against a temporary
 * workspace. In that workspace the compiler programs are shell scripts that run the machine's own
 * gcc and ar. Each test first calls ccs() to install the compiler and write the sources, then
 * create() to make projects from copies of those sources. It then runs buildProject or inspect and
 * checks the captured output, the exit code and the files left in the workspace. The ccs field is
 * set by ccs(), so create() and file() work only after that call.
 */
package com.ti.ccstudio.apps;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuildTest {

    /**
     * JUnit makes a fresh folder for each test, and the workspace, product directory and src/
     * sources of that test all live under it.
     */
    @TempDir
    Path temp;

    /**
     * Set by ccs() and read by create() and file(); until ccs() runs it is null, and those helpers
     * throw a NullPointerException.
     */
    private Ccs ccs;

    /** A GNU compiler for ARM and the sources main.c (calls twice), util.c (defines it), util.h and bad.c (a syntax error). */
    private Ccs ccs() throws Exception {
        ccs = new Ccs(temp);
        // Of the three program names, only the one ending in "ar" becomes a script that runs ar;
        // the others run gcc.
        ccs.compiler("gcc-arm-none-eabi_9.2.1", "arm-none-eabi-gcc", "arm-none-eabi-ar", "arm-none-eabi-objcopy");
        ccs.write("src/main.c", "#include \"util.h\"\nint main(void) { return twice(21); }\n");
        // The unused local is what produces the single warning at util.c:2 that the first test
        // expects.
        ccs.write("src/util.c", "#include \"util.h\"\nint twice(int x) { int unused; return 2 * x; }\n");
        ccs.write("src/util.h", "int twice(int x);\n");
        // The missing semicolon after return 0 gives the compile error at bad.c:1 that the error
        // tests rely on; the file is copied only into projects that name it.
        ccs.write("src/bad.c", "int main(void) { return 0 }\n");
        return ccs;
    }

    /** createProject of a GNU project for an MSPM0 with the sources of src/ named. */
    private Ccs.Result create(String name, String sources, String... args) throws Exception {
        // The fixed options come first and the caller's args last, so create("B", "util.c util.h",
        // ...) yields the name, device and tool chain, then -ccs.copyFile for src/util.c and
        // src/util.h, then the extra args.
        List<String> list = new ArrayList<>(List.of("-ccs.name", name, "-ccs.device", "Cortex M.MSPM0G3507", "-ccs.toolChain", "GNU"));
        // The sources are split on single spaces, so a name with a space would break; an empty
        // string yields one entry that resolves to the src folder itself.
        for (String source : sources.split(" ")) {
            list.addAll(List.of("-ccs.copyFile", temp.resolve("src").resolve(source).toString()));
        }
        list.addAll(List.of(args));
        return ccs.run("createProject", list.toArray(new String[0]));
    }

    /**
     * Turns a workspace-relative path such as A/Debug/main.o into the absolute path that appears
     * quoted in the build output.
     */
    private Path file(String path) {
        return ccs.workspace.resolve(path);
    }

    @Test
    void buildsProjectsByTypeAndListsProblems() throws Exception {
        ccs();
        create("A", "main.c util.c util.h").expect(0);
        create("B", "util.c util.h", "-ccs.outputType", "staticLibrary", "-ccs.setCompilerOptions", "-Wall").expect(0);

        // -ccs.listProblems lists warnings as well as errors for each project; only B has -Wall,
        // so only B reports the unused variable.
        String out = ccs.run("buildProject", "-ccs.projects", "A", "B", "-ccs.listProblems").expect(0).out();
        assertTrue(out.contains("arm-none-eabi-gcc\" -c -O0 -g") && out.contains("-o \"" + file("A/Debug/main.o") + "\""), out);
        assertTrue(out.contains("arm-none-eabi-ar\" rcs \"" + file("B/Debug/B.a") + "\" \"" + file("B/Debug/util.o") + "\""), out);
        assertTrue(out.contains("util.c:2:") && out.contains("warning: unused variable"), out);
        assertTrue(out.contains("Project 'A': 0 error(s)") && out.contains("Project 'B': 1 warning(s)")
            && out.contains("\t/B/util.c:2: unused variable") && out.contains("Build done: 0 of 2 project(s) have errors."), out);
        assertTrue(Files.isRegularFile(file("A/Debug/A.out")) && Files.isRegularFile(file("B/Debug/B.a")));

        // With no change since the last build nothing is compiled, and -ccs.listErrors leaves the
        // warning count out of the summary.
        out = ccs.run("buildProject", "-ccs.projects", "A", "-ccs.listErrors").expect(0).out();
        assertTrue(out.contains("'A.out' is up to date.") && !out.contains(" -c ") && out.contains("Project 'A': 0 error(s)"), out);
        assertFalse(out.contains("warning(s)"), out);

        // Setting util.c's time five seconds ahead makes it newer than its object, so the
        // incremental build recompiles util.c only and relinks A.out.
        Files.setLastModifiedTime(file("A/util.c"), FileTime.fromMillis(System.currentTimeMillis() + 5000));
        out = ccs.run("buildProject", "-ccs.projects", "A", "-ccs.buildType", "incremental").expect(0).out();
        assertTrue(out.contains("\"" + file("A/util.c") + "\"") && out.contains("-o \"" + file("A/Debug/A.out")), out);
        assertFalse(out.contains("\"" + file("A/main.c") + "\""), out);

        // A full build recompiles every source even though nothing changed since the previous
        // build.
        out = ccs.run("buildProject", "-ccs.projects", "A", "-ccs.buildType", "full").expect(0).out();
        assertTrue(out.contains("\"" + file("A/util.c") + "\"") && out.contains("\"" + file("A/main.c") + "\""), out);

        // Clean removes each project's Debug output folder but keeps the project sources.
        ccs.run("buildProject", "-ccs.projects", "A", "B", "-ccs.buildType", "clean").expect(0);
        assertFalse(Files.exists(file("A/Debug")) || Files.exists(file("B/Debug")));
        assertTrue(Files.exists(file("A/main.c")));
    }

    @Test
    void buildErrorLeavesMarkerAndExitCode() throws Exception {
        ccs();
        create("E", "bad.c util.c util.h").expect(0);
        String out = ccs.run("buildProject", "-ccs.projects", "E").expect(1).out();
        assertTrue(out.contains(file("E/bad.c") + ":1:") && out.contains("Build done: 1 of 1 project(s) have errors."), out);
        assertFalse(out.contains("-o \"" + file("E/Debug/E.out")), out);

        // listErrors shows the stored error without a Warnings line, listProblems adds Warnings:
        // 0, and plain inspect shows both plus the Settings.
        out = ccs.run("inspect", "-ccs.projects", "E", "-ccs.projects:listErrors").expect(0).out();
        assertTrue(out.contains("Errors: 1\n\t\t/E/bad.c:1: expected") && !out.contains("Warnings:"), out);
        out = ccs.run("inspect", "-ccs.projects", "E", "-ccs.projects:listProblems").expect(0).out();
        assertTrue(out.contains("Errors: 1") && out.contains("Warnings: 0"), out);
        out = ccs.run("inspect", "-ccs.projects", "E").expect(0).out();
        assertTrue(out.contains("Errors: 1\n\t\t/E/bad.c:1:") && out.contains("Warnings: 0") && out.contains("Settings"), out);
    }

    @Test
    void workspaceBuildsEveryOpenProject() throws Exception {
        ccs();
        create("A", "main.c util.c util.h").expect(0);
        create("B", "main.c util.c util.h").expect(0);
        String out = ccs.run("buildProject", "-ccs.workspace").expect(0).out();
        assertTrue(out.contains("Build done: 0 of 2 project(s) have errors."), out);
        assertTrue(Files.isRegularFile(file("A/Debug/A.out")) && Files.isRegularFile(file("B/Debug/B.out")));
    }

    @Test
    void configurationBuildsThatOne() throws Exception {
        ccs();
        ccs.write("src/release.c", "int release(void) { return 1; }\n");
        // @configurations Release after the extra copyFile limits release.c to the Release
        // configuration, so a Debug build leaves it out.
        create("A", "main.c util.c util.h", "-ccs.copyFile", temp.resolve("src/release.c").toString(), "@configurations", "Release")
            .expect(0);
        // A Release build uses -O2 instead of Debug's -O0 and writes only into A/Release.
        String out = ccs.run("buildProject", "-ccs.projects", "A", "-ccs.configuration", "Release").expect(0).out();
        assertTrue(out.contains("-O2") && !out.contains("-O0") && out.contains("-o \"" + file("A/Release/release.o")), out);
        assertTrue(Files.isRegularFile(file("A/Release/A.out")) && !Files.exists(file("A/Debug")));

        // Without -ccs.configuration the active Debug configuration is built, and no release file
        // shows up in its output.
        out = ccs.run("buildProject", "-ccs.projects", "A").expect(0).out();
        assertTrue(Files.isRegularFile(file("A/Debug/A.out")) && !out.contains("release"), out);
    }

    @Test
    void autoOpenBuildsClosedProject() throws Exception {
        ccs();
        create("A", "main.c util.c util.h").expect(0);
        // a project whose folder is missing when the workspace opens is closed
        Files.move(file("A"), temp.resolve("A"));
        // Any run that opens the workspace while A's folder is away will do; after the folder
        // returns A stays closed.
        ccs.run("inspect", "-ccs.devices").expect(0);
        Files.move(temp.resolve("A"), file("A"));

        // A closed project is skipped, so 0 of 0 projects are built; -ccs.autoOpen opens A and
        // builds it.
        String out = ccs.run("buildProject", "-ccs.projects", "A").expect(0).out();
        assertTrue(out.contains("Build done: 0 of 0 project(s)") && !Files.exists(file("A/Debug")), out);
        out = ccs.run("buildProject", "-ccs.projects", "A", "-ccs.autoOpen").expect(0).out();
        assertTrue(out.contains("Build done: 0 of 1 project(s)") && Files.isRegularFile(file("A/Debug/A.out")), out);
    }

    @Test
    void autoImportBuildsProjectFolderOfWorkspaceFolder() throws Exception {
        ccs();
        create("A", "main.c util.c util.h").expect(0);
        Path other = Files.createDirectories(temp.resolve("other"));
        Files.move(file("A"), other.resolve("A"));
        // With -data pointing at other, A is a folder inside the workspace folder but not yet one
        // of that workspace's projects.
        ccs.data = other.toString();

        // Without -ccs.autoImport the run reports that the project is not in the workspace and
        // names the option; the exit code is not checked here.
        String out = ccs.run("buildProject", "-ccs.projects", "A").out();
        assertTrue(out.contains("!ERROR: The project 'A' is not in the workspace.") && out.contains("-ccs.autoImport"), out);
        // With -ccs.autoImport the folder is imported in place and built under other/A/Debug.
        out = ccs.run("buildProject", "-ccs.projects", "A", "-ccs.autoImport").expect(0).out();
        assertTrue(out.contains("Build done: 0 of 1 project(s)") && Files.isRegularFile(other.resolve("A/Debug/A.out")), out);
    }

    @Test
    void missingCompilerMarksProject() throws Exception {
        ccs();
        create("A", "main.c util.c util.h").expect(0);
        // Moving the tools folder away uninstalls the compiler, so A is marked with a
        // not-installed error, the compiler is never called and the run exits 1.
        Files.move(ccs.productDir.resolve("tools"), temp.resolve("tools"));
        String out = ccs.run("buildProject", "-ccs.projects", "A", "-ccs.listErrors").expect(1).out();
        assertTrue(out.contains("\t/A: The compiler GNU v9.2.1 of the configuration 'Debug' is not installed: " + ccs.productDir
            + " has no folder tools/compiler/gcc-arm-none-eabi_9.2.1."), out);
        assertFalse(out.contains("arm-none-eabi-gcc\""), out);
    }

    @Test
    void createProjectAutoBuild() throws Exception {
        ccs();
        String out = create("A", "main.c util.c util.h", "-ccs.autoBuild").expect(0).out();
        assertTrue(out.contains("-o \"" + file("A/Debug/A.out")) && Files.isRegularFile(file("A/Debug/A.out")), out);
        // A failing build after -ccs.autoBuild makes createProject exit 2, apart from the exit 1
        // that invalid arguments give.
        create("E", "bad.c", "-ccs.autoBuild").expect(2);
    }

    @Test
    void buildStepsAndMakefileBuild() throws Exception {
        ccs();
        create("S", "main.c util.c util.h", "-ccs.setPreBuildStep", "pwd > pre.txt",
            "-ccs.setPostBuildStep", "ls ${BuildArtifactFileName} > post.txt", "-ccs.autoBuild").expect(0);
        // The pre-build step runs in S/Debug, so pwd writes that path; the post-build step sees
        // ${BuildArtifactFileName} expanded to S.out.
        assertTrue(Files.readString(file("S/Debug/pre.txt")).equals(file("S/Debug") + "\n"));
        assertTrue(Files.readString(file("S/Debug/post.txt")).equals("S.out\n"));

        ccs.write("src/Makefile", "all:\n\techo $(X) > out.txt\nclean:\n\trm out.txt\n");
        // With generated makefiles off and the build location set to the project folder, the
        // copied Makefile is run with the build command flags.
        create("M", "Makefile main.c", "-ccs.autoGenerateMakefiles", "false", "-ccs.buildLocation", "${ProjDirPath}",
            "-ccs.buildCommandFlags", "X=42").expect(0);
        String out = ccs.run("buildProject", "-ccs.projects", "M").expect(0).out();
        // The build runs the all target with X=42, which the Makefile echoes into out.txt; the
        // clean build runs the clean target, which removes that file.
        assertTrue(out.contains("make X=42 all") && Files.readString(file("M/out.txt")).equals("42\n"), out);
        out = ccs.run("buildProject", "-ccs.projects", "M", "-ccs.buildType", "clean").expect(0).out();
        assertTrue(out.contains("make X=42 clean") && !Files.exists(file("M/out.txt")), out);
    }

    @Test
    void inspectListsExternalResources() throws Exception {
        ccs();
        Path include = Files.createDirectories(temp.resolve("external/include"));
        Files.writeString(include.resolve("ext.h"), "#define EXT 2\n");
        ccs.write("external/ext.c", "#include \"ext.h\"\nint ext(void) { return EXT; }\n");
        // An -I pointing outside the workspace and a linked ext.c give two kinds of external
        // resource: a build-flag directory and a linked file, and the included ext.h becomes a
        // source dependency.
        create("A", "main.c util.c util.h", "-ccs.setCompilerOptions", "-I" + include,
            "-ccs.linkFile", temp.resolve("external/ext.c").toString()).expect(0);

        String out = ccs.run("inspect", "-ccs.projects:externalResources", "A").expect(0).out();
        assertTrue(out.contains("effective version: GNU v9.2.1 [" + ccs.productDir.resolve("tools/compiler/gcc-arm-none-eabi_9.2.1")), out);
        assertTrue(out.contains("Build flags:\n\t\t\t\t" + include + "\n"), out);
        assertTrue(out.contains("Source dependencies:\n") && out.contains("\t\t\t\t" + include.resolve("ext.h") + "\n"), out);
        assertTrue(out.contains("Linked resources:\n\t\t\text.c [" + temp.resolve("external/ext.c") + "]"), out);
        // util.h lies inside the project, so it is not listed among the external resources.
        assertFalse(out.contains(ccs.workspace + "/A/util.h"), out);

        out = ccs.run("inspect", "-ccs.projects:externalResources:noDirs", "A").expect(0).out();
        assertTrue(out.contains("Build flags: <none>") && out.contains(include.resolve("ext.h").toString()), out);
        out = ccs.run("inspect", "-ccs.projects:externalResources:noSourceDependencies", "A").expect(0).out();
        assertFalse(out.contains("Source dependencies") || out.contains(include.resolve("ext.h").toString()), out);
    }
}
