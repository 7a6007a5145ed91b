/*
 * Exercises the backup command-line tool in two ways. In process, System.out is swapped to capture
 * the error and help text when the required file option is missing. As a separate JVM with the
 * current class path, the test writes N to standard input to answer the confirmation question. The
 * child's standard error is merged into its output, so the question is found whichever stream
 * prints it. Each child run must exit with 0, so declining ends the tool normally rather than as
 * an error.
 */
package com.velnonex.ibis.server.tools;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.cli.MissingOptionException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScriptedBackupTest {

    /** A backup without its archive file names the missing option and shows the help. */
    @Test
    void missingFileOptionIsNamedWithTheHelp() {
        // The original stream is kept so the finally block restores it even when assertThrows
        // fails; otherwise later output would keep going into this buffer.
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush and UTF-8 make the captured bytes complete and decodable by the matching UTF-8
        // toString below.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            assertThrows(MissingOptionException.class, () -> new ScriptedBackup().execute(new String[] { "--userGroup", "sales" }));
        } finally {
            System.setOut(stdout);
        }
        String text = out.toString(StandardCharsets.UTF_8);
        assertTrue(text.contains("ERROR - Missing option: file") && text.contains("usage: backup"), text);
    }

    /** Run as a user runs it, the backup asks on the console, once; answered N, it makes no archive. */
    @Test
    void questionIsOnTheConsoleAndNMakesNoArchive(@TempDir Path dir) throws Exception {
        Path archive = dir.resolve("backup.zip");
        // Runs the tool's main class in a new JVM from the same java home and class path. The
        // ibis_root is created empty just before, so the tool has an existing root to work on.
        Process tool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
                ScriptedBackup.class.getName(), "--ibis_root", Files.createDirectory(dir.resolve("ibis_root")).toString(), "--file", archive.toString())
                .redirectErrorStream(true).start();
        // Closing the stream after N gives the child end of input, so any further read gets
        // nothing instead of waiting.
        try (OutputStream answer = tool.getOutputStream()) {
            answer.write("N\n".getBytes(StandardCharsets.UTF_8));
        }
        // Reads until the child closes its output, so the whole transcript is present before the
        // checks.
        String text = new String(tool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String question = "Are you sure to backup user/group 'root', their children, and all of their associated data? ( Y / N ):";
        // indexOf equal to lastIndexOf means the question was printed exactly once; after the N
        // answer no archive may exist.
        assertTrue(tool.waitFor() == 0 && text.indexOf(question) >= 0 && text.indexOf(question) == text.lastIndexOf(question) && !Files.exists(archive), text);
    }

    /** Started in a folder with a space and given a relative ibis_root with a space, the backup still asks its question. */
    @Test
    void relativeIbisRootWithSpacesFromAFolderWithASpace(@TempDir Path dir) throws Exception {
        // Creates work dir/my data/ibis_root and goes two parents up to work dir. That way the
        // relative ibis_root below resolves only from the child's working directory, and both
        // folder names contain a space.
        Path work = Files.createDirectories(dir.resolve("work dir").resolve("my data").resolve("ibis_root")).getParent().getParent();
        Process tool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
                ScriptedBackup.class.getName(), "--ibis_root", "my data/ibis_root", "--file", dir.resolve("backup.zip").toString())
                .directory(work.toFile()).redirectErrorStream(true).start();
        try (OutputStream answer = tool.getOutputStream()) {
            answer.write("N\n".getBytes(StandardCharsets.UTF_8));
        }
        String text = new String(tool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(tool.waitFor() == 0 && text.contains("Are you sure to backup user/group 'root'"), text);
    }
}
