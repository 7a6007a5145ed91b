/*
 * Writes a set of queued processes into a "pool" directory under a workflow data directory,
 * passing each entry to a QueuedWriter. The per-module counter map is a field handed to every
 * writer this instance creates, so counts and bucket numbers continue across backup calls on the
 * same instance. Any exception stops the remaining entries and, depending on isFailOnError, is
 * either rethrown as VelnonexException or recorded as a message on ArchiveSettings.
 */
package com.velnonex.ibis.server.backup.process.queued;

import com.velnonex.ibis.server.backup.ArchiveSettings;
import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.datafacade.ExecutionDataFacade;
import com.velnonex.ibis.server.io.IOFileUtils;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class QueuedBackup {

  private static final IBISTracer Tracer = IBISTracer.getTracer( Migration.class );
  /**
   * Written only by QueuedWriter, which keeps a zero-based running count per module name.
   */
  private final Map<String, Long> moduleNameToQueuedCounters = new HashMap<>();
  private final File workflowDataDir;
  private final ExecutionDataFacade edf;
  private final ArchiveSettings archiveSettings;

  public QueuedBackup(final File workflowDataDir, final ExecutionDataFacade edf, final ArchiveSettings archiveSettings) {
    this.workflowDataDir = workflowDataDir;
    this.edf = edf;
    this.archiveSettings = archiveSettings;
  }
  
  public void backup( final Set<ProcessingData> queueds ) throws VelnonexException {
    try {
      final File poolDir = createPoolSubDir();
      if ( Tracer.isDebugEnabled() ) {
        Tracer.debug( "backupUsers: write queued waiting data to directory=" + poolDir.getAbsolutePath() );
      }
      final QueuedWriter queuedWriter = new QueuedWriter(poolDir, moduleNameToQueuedCounters, edf);

      for (final ProcessingData queuedData : queueds) {
        queuedWriter.write(queuedData);
      }
    } catch ( final Exception ex ) {
      Tracer.error( "Error while backup of error queued data. Exception was: " + ex );
      if (archiveSettings.isFailOnError()) {
        throw new VelnonexException("BackupConnectorQueuedsError", ex);
      } else {
        archiveSettings.appendErrorMessage( "Error while backup of error queued data. Exception was:  " + ex.getMessage() );
      }
    }
  }

  private File createPoolSubDir() throws IOException {
    final File poolDir = new File( workflowDataDir, QueuedFileConstants.POOL_DIR_NAME );
    IOFileUtils.mkdirsWithCheck( poolDir );
    return poolDir;
  }

}
