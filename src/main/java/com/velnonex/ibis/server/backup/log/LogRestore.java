/*
 * Restores the log directory from an unpacked backup. When the run is not a migration, restoreLog
 * moves the contents of the backup's log directory into the log directory under the IBIS root
 * path, leaving out a fixed set of file names. During a migration nothing is moved.
 */
package com.velnonex.ibis.server.backup.log;

import com.velnonex.ibis.server.backup.RecoverySettings;
import com.velnonex.ibis.server.backup.utils.file.SpecificFileOperations;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class LogRestore {
  private final RecoverySettings context;
  private final File backupLogDir;

  public LogRestore(RecoverySettings context, File backupTmpDir) {
    this.context = context;
    this.backupLogDir = new File(backupTmpDir, LogFileConstants.LOG_DIR_NAME);
  }

  public void restoreLog() throws VelnonexException {
    if (!context.isDoMigration()) {
      Set<String> omittedFileNames = new HashSet<String>();
      // An empty set, so no subdirectory name is excluded from the move.
      Set<String> omittedDirNames = Collections.<String>emptySet();
      omittedFileNames.add(LogFileConstants.IS_TRANSACTION_WAIT_XML);
      omittedFileNames.add(LogFileConstants.IS_TRANSACTION_WAIT_XML + ".1"); //$NON-NLS-1$
      omittedFileNames.add(LogFileConstants.SYSTEM_LOG);
      omittedFileNames.add(LogFileConstants.WORKFLOW_LOG);
      File targetLogDir = new File(context.getIbisRootPath(), LogFileConstants.LOG_DIR_NAME);
      SpecificFileOperations.moveDirectoryContent(backupLogDir, targetLogDir, omittedDirNames,
          omittedFileNames);
    }
  }
}
