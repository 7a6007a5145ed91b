/*
 * Builds a backup archive that holds only an EDI id file and runs every validator from
 * BackupValidatorFactory over it, as a restore checks an archive first. A well-formed file passes.
 * A cache entry without its key, or a LastID that is not a number, makes a validator throw
 * VelnonexException whose message names the kind of problem.
 */
package com.velnonex.ibis.server.backup.validation;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.server.BehindLicenceCheck;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EdiFileValidatorTest {

  /**
   * File.separator makes the key end like a path on the running platform, for example a backslash
   * before the file name on Windows.
   */
  private static final String KEY = File.separator + "ListOfGeneratedEDIIds.xml";

  private static String entry(String key, String lastId) {
    // One cache entry whose KEY is "ids" followed by the given key, and whose VALUE holds the last
    // ORDERS message id as text.
    return "<CACHE_ENTRY><KEY>ids" + key + "</KEY><VALUE><IDs><ListOfCreatedIDs><MSGS><MSG_ORDERS><LastID>" + lastId
        + "</LastID></MSG_ORDERS></MSGS></ListOfCreatedIDs></IDs></VALUE></CACHE_ENTRY>";
  }

  private static void restore(Path root, Path dir, String ediIds) throws Exception {
    Path zip = dir.resolve("backup.zip");
    // The resources close in reverse order, so the zip is finished before any validator reads it;
    // every call truncates and rewrites the same backup.zip.
    try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream zipOut = new ZipOutputStream(out)) {
      zipOut.putNextEntry(new ZipEntry("edi/id/edi_id_backup.xml"));
      zipOut.write(ediIds.getBytes(StandardCharsets.UTF_8));
    }
    // as ScriptedRestore checks an archive before it restores it
    for (BackupValidator validator : BackupValidatorFactory.getValidators()) {
      // Every validator gets the same root and archive, so a single one that objects makes restore
      // throw.
      validator.validate(root.toFile(), zip.toFile());
    }
  }

  @Test
  void anEdiIdFileOfABackupIsCheckedAgainstItsSchema(@TempDir Path dir) throws Exception {
    // The server root the validators check the archive against.
    Path root = BehindLicenceCheck.start();
    // Two entries, the second keyed under a "/p1" prefix, both with numeric ids: no validator
    // objects.
    assertDoesNotThrow(() -> restore(root, dir, "<EDI_ID_BACKUP>" + entry(KEY, "41") + entry("/p1" + KEY, "7") + "</EDI_ID_BACKUP>"));

    // A VALUE with neither KEY nor IDs content breaks the expected structure.
    VelnonexException wrongStructure = assertThrows(VelnonexException.class,
        () -> restore(root, dir, "<EDI_ID_BACKUP><CACHE_ENTRY><VALUE/></CACHE_ENTRY></EDI_ID_BACKUP>"));
    assertTrue(wrongStructure.getMessage().contains("xml structure"), wrongStructure.getMessage());
    // "forty" is well-formed XML but not a numeric id, so the check on the ids fails instead.
    VelnonexException wrongId = assertThrows(VelnonexException.class,
        () -> restore(root, dir, "<EDI_ID_BACKUP>" + entry(KEY, "forty") + "</EDI_ID_BACKUP>"));
    assertTrue(wrongId.getMessage().contains("IDs"), wrongId.getMessage());
  }
}
