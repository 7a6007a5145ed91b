/*
 * Starts a private X server for a test and stops it on close. The binary is looked up on PATH, and
 * the test is skipped through an assumption when there is none. The field display holds the number
 * that a child process sets in DISPLAY.
 */
package com.velnonex.ibis.configuration;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * An Xvfb of a test's own, on the first free display from a given number, for a child JVM that needs a screen (the
 * client's windows, a designer's drag sources). The test is skipped where no Xvfb binary is installed.
 */
public final class Xvfb implements AutoCloseable {

    public final int display;
    private final Process process;

    public Xvfb(int firstDisplay, File log) throws Exception {
        File xvfb = null;
        // PATH falls back to /usr/bin, and the first executable Xvfb in PATH order is kept.
        for (String dir : System.getenv().getOrDefault("PATH", "/usr/bin").split(File.pathSeparator)) {
            File f = new File(dir, "Xvfb");
            if (xvfb == null && f.canExecute()) {
                xvfb = f;
            }
        }
        assumeTrue(xvfb != null, "no Xvfb binary");

        int free = firstDisplay;
        // A display counts as taken if its socket or its lock file exists: with 70 taken, a
        // firstDisplay of 70 gives 71.
        while (new File("/tmp/.X11-unix/X" + free).exists() || new File("/tmp/.X" + free + "-lock").exists()) {
            free++;
        }
        display = free;
        process = new ProcessBuilder(xvfb.getPath(), ":" + display, "-screen", "0", "1280x1024x24", "-nolisten", "tcp")
            .redirectOutput(log).redirectErrorStream(true).start();
        // Waits at most 100 × 100 ms, that is 10 s, for the server's socket to appear.
        for (int i = 0; i < 100 && !new File("/tmp/.X11-unix/X" + display).exists(); i++) {
            Thread.sleep(100);
        }
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        // Gives the server up to 10 s to exit after destroy.
        process.waitFor(10, TimeUnit.SECONDS);
    }
}
