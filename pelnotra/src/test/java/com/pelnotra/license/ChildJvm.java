/*
 * Starts a separate java process from the running JVM's own java.home and classpath, so the child
 * finds the same classes as the test. Its user.home is a folder of the caller's, and
 * MES_LICENSE_FILE, LM_LICENSE_FILE and APPDATA are stripped from its environment before the
 * caller's own variables are added. The caller waits up to 60 seconds for it, then gets back the
 * exit code and both output streams as text.
 */
package com.pelnotra.license;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs a main class in a JVM of its own, as its user starts it: with the test classpath (which
 * holds stubs/), a home folder of the test's and no licence variables from this environment.
 */
class ChildJvm {

    /**
     * The process's exit value and its whole stdout and stderr, decoded as UTF-8.
     */
    final int exitCode;
    final String out;
    final String err;

    private ChildJvm(int exitCode, String out, String err) {
        this.exitCode = exitCode;
        this.out = out;
        this.err = err;
    }

    static ChildJvm run(File home, Map<String, String> environment, String mainClass, String... args)
            throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home.getAbsolutePath(),
                "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command);
        // Removing these inherited variables keeps the developer's or CI machine's licence
        // settings out of the child.
        builder.environment().remove("MES_LICENSE_FILE");
        builder.environment().remove("LM_LICENSE_FILE");
        builder.environment().remove("APPDATA");
        // Added after the removals, so a test can still set MES_LICENSE_FILE or LM_LICENSE_FILE
        // explicitly.
        builder.environment().putAll(environment);
        // Output goes to temp files instead of pipes, so a child that prints a lot cannot block on
        // a full pipe while this thread only waits.
        File out = File.createTempFile("child", ".out");
        File err = File.createTempFile("child", ".err");
        out.deleteOnExit();
        err.deleteOnExit();
        Process process = builder.redirectOutput(out).redirectError(err).start();
        // A child still running after 60 seconds is killed and the test fails with the full
        // command line in the message.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("Timed out: " + command);
        }
        return new ChildJvm(process.exitValue(), read(out), read(err));
    }

    /**
     * Runs LicenseManagerUI's main with the given arguments.
     */
    static ChildJvm licenseManager(File home, Map<String, String> environment, String... args)
            throws IOException, InterruptedException {
        return run(home, environment, LicenseManagerUI.class.getName(), args);
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
