/*
 * Launches each migration's main in a child JVM with the test's class path and a temporary working
 * folder, then checks how the process ended and what the log file in that folder holds. The
 * parameterized case gives every migration the same tiny ibis_root whose workflow.xml cannot be
 * parsed, so each one must log that error and still exit with 0. The second case runs the system
 * Migration from inside a server folder, with a relative ibis_root and a backup file that does not
 * exist.
 */
package com.velnonex.ibis.server.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.io.TempDir;

/** Runs each migration from its main in its own JVM (its logging set-up is for the whole JVM), in a folder where its log file goes. */
class MigrationLogTest {

    @ParameterizedTest
    @CsvSource({
            "com.velnonex.ibis.server.migration.NamespaceCleanup, cleanupNamespaces.out, Processing workflowDir",
            "com.velnonex.ibis.server.migration.XSLTConverterMigration, migrateXSLT.out, Start migration of XSLT stylesheets",
            "com.velnonex.ibis.server.migration.DataAssignmentsMigration, migrateVariableMappings.out, Error reading workflow.xml"})
    void migrationWritesItsLogFile(String mainClass, String logFile, String expected, @TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("root/p1/module"));
        Files.createDirectories(dir.resolve("root/p1/workflow"));
        // "<workflows" is not well-formed XML, so every migration fails to read it and logs Error
        // reading workflow.xml, which the last assertion requires along with each class's own
        // message.
        Files.writeString(dir.resolve("root/p1/workflow/workflow.xml"), "<workflows");
        // The working directory is the temporary folder because the log file is looked for there;
        // the add-opens flag allows reflective access to java.io for code on the class path.
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "--add-opens", "java.base/java.io=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"), mainClass, "-ibis_root", dir.resolve("root").toString())
                .directory(dir.toFile()).redirectErrorStream(true).start();
        // The output is read to its end before waiting, so a full pipe cannot stall the child; the
        // same text serves as the failure message.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // waitFor returns false if the child has not exited within 60 seconds, which fails the
        // test instead of hanging it.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), out);
        assertEquals(0, p.exitValue(), out);
        String log = Files.readString(dir.resolve(logFile));
        assertTrue(log.contains(expected) && log.contains("Error reading workflow.xml"), log);
    }

    /** Given ibis_root as a bare relative name, as its help allows, the system migration writes its log beside the server folder and goes on to the backup file. */
    @Test
    void systemMigrationTakesABareRelativeIbisRoot(@TempDir Path dir) throws Exception {
        // getParent gives the server folder, in which ibis_root is a bare subfolder name.
        Path server = Files.createDirectories(dir.resolve("server/ibis_root")).getParent();
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "--add-opens", "java.base/java.io=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"), "com.velnonex.ibis.server.log.Migration",
                "-ibis_root", "ibis_root", "-file", "../backup.zip")
                .directory(server.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), out);
        // toRealPath resolves symbolic links in the temporary path, so the expected prefix under
        // dir/bin/migration matches the absolute path the migration prints.
        assertTrue(out.contains("Backup file ../backup.zip does not exist.") && out.contains(dir.toRealPath().resolve("bin/migration/Migration_").toString()), out);
    }
}
