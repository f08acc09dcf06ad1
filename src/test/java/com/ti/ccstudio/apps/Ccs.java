package com.ti.ccstudio.apps;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the applications as a user does: ./eclipse on a workspace and a product directory of the test's own.
 */
final class Ccs {

    /** What a run printed and its exit code. */
    record Result(int exit, String out) {
        /**
         * The printed output is the failure message, so a failed test shows what the application
         * said.
         */
        Result expect(int code) {
            assertEquals(code, exit, out);
            return this;
        }
    }

    final Path workspace;
    final Path productDir;
    /** What -data names: the workspace, unless a test says otherwise. */
    String data;

    Ccs(Path temp) throws IOException {
        workspace = Files.createDirectories(temp.resolve("workspace"));
        productDir = Files.createDirectories(temp.resolve("ccs"));
        data = workspace.toString();
    }

    Result run(String app, String... args) throws Exception {
        // Path.of("eclipse") is resolved against this JVM's working directory, not the process
        // directory set below.
        List<String> command = new ArrayList<>(List.of(Path.of("eclipse").toAbsolutePath().toString(), "-noSplash",
            "-data", data, "-application", "com.ti.ccstudio.apps." + app));
        command.addAll(Arrays.asList(args));
        // Standard error is merged into out, so assertions see error messages as well.
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true).directory(workspace.getParent().toFile());
        // Points the application at the test's own product directory.
        pb.environment().put("CCS_PRODUCT_DIR", productDir.toString());
        Process process = pb.start();
        // All output is read before waiting, since a child that fills the pipe would block and
        // never end.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // If the five minutes run out, exitValue throws IllegalThreadStateException.
        process.waitFor(5, TimeUnit.MINUTES);
        return new Result(process.exitValue(), out);
    }

    /** A file with that text, relative to the product directory's parent (the test's folder). */
    Path write(String path, String text) throws IOException {
        // Relative to the workspace's parent, the temp folder, so a path such as
        // "workspace/K/keep.c" lands inside the workspace.
        Path file = workspace.getParent().resolve(path);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    /** An installed compiler tools/compiler/<folder> whose programs are scripts that run this machine's gcc or ar. */
    Path compiler(String folder, String... programs) throws IOException {
        Path bin = Files.createDirectories(productDir.resolve("tools/compiler").resolve(folder).resolve("bin"));
        for (String program : programs) {
            Path script = bin.resolve(program);
            // A name ending in "ar" runs ar; every other name, objcopy included, runs gcc.
            Files.writeString(script, "#!/bin/sh\nexec " + (program.endsWith("ar") ? "ar" : "gcc") + " \"$@\"\n");
            script.toFile().setExecutable(true);
        }
        // Returns the compiler folder, the parent of bin.
        return bin.getParent();
    }
}
