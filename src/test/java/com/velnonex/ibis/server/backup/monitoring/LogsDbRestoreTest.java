package com.velnonex.ibis.server.backup.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velnonex.ibis.server.BehindLicenceCheck;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.backup.ExecutionContextFactory;
import com.velnonex.ibis.server.backup.RecoverySettingsImpl;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The restore of the logs database from the table files of a backup, behind the licence check. */
class LogsDbRestoreTest {

    /** A table file that the restore has read is no longer held open (seen in the process's open files, /proc/self/fd). */
    @Test
    void aTableFileIsClosedOnceItsTableIsDone(@TempDir Path dir) throws Exception {
        BehindLicenceCheck.start();
        Path table = Files.writeString(dir.resolve("INUBITBUSINESSLOG.csv"), "'ID','MESSAGE'\n'1','sent',\n"); // a table the restore skips
        LogsDbRestore restore = new LogsDbRestore(ExecutionContextFactory.getInstance().createPortalOfflineContext(IBISController.getNodeConfiguration()),
                new RecoverySettingsImpl());

        restore.new LogTableRestore(null, null, Map.of(), table.toFile()).invoke();

        try (Stream<Path> open = Files.list(Path.of("/proc/self/fd"))) {
            assertEquals(0, open.filter(fd -> table.equals(target(fd))).count());
        }
    }

    private static Path target(Path fd) {
        try {
            return Files.readSymbolicLink(fd);
        } catch (IOException e) { // closed meanwhile
            return fd;
        }
    }
}
