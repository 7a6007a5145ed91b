/*
 * Stores one queued process in the pool directory as three files with the same name, processId@id,
 * placed in the data, in and wfsp subdirectories of a numbered bucket under the module's
 * directory. The counter map is owned by the caller and updated on each write, and its value picks
 * the bucket. The data is serialized with ProcessingDataExternalizer. The input is copied from the
 * process's own stream or, failing that, from the cache. The variables are always fetched from the
 * cache and written as XML.
 */
package com.velnonex.ibis.server.backup.process.queued;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.cache.ispn.externalizer.ProcessingDataExternalizer;
import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.datafacade.ExecutionDataFacade;
import com.velnonex.ibis.server.io.IOFileUtils;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class QueuedWriter {

    private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);

    private final File poolDir;
    /**
     * Shared with the creating QueuedBackup, which passes the same map to each writer it builds.
     */
    private final Map<String, Long> moduleNameToQueuedCounters;
    private final ExecutionDataFacade edf;

    public QueuedWriter(final File poolDir, final Map<String, Long> moduleNameToQueuedCounters, final ExecutionDataFacade edf) {
        this.poolDir = poolDir;
        this.moduleNameToQueuedCounters = moduleNameToQueuedCounters;
        this.edf = edf;
    }

    public void write(final ProcessingData queuedData) throws IOException, VelnonexException {

        Tracer.debugf("Write data for queued entry %s", queuedData);

        final String moduleName = queuedData.getModuleName();
        // The module directory is created or checked on every write, not only the first time.
        final File moduleDir = createModuleSubDir(moduleName);

        //increment queued count in module
        final long moduleQueuedCounter = incrementQueuedCountForModule(moduleName);

        //hack: limit files in a folder to 3000 entries
        final String limitedFileCountSubDirName = String.valueOf(getNextLimitedFileCountDirNumber(moduleQueuedCounter));
        // The bucket directory is created only when it does not exist yet.
        final File limitedFileCountSubDir = createLimitedFileCountSubDirTree(moduleDir, moduleName, limitedFileCountSubDirName);

        // Process id "p7" and id 12 give "p7@12", used in all three subdirectories; QueuedRestore
        // relies on that pairing.
        final String queuedFileName = queuedData.getProcessId() + "@" + queuedData.getId();

        writeData(limitedFileCountSubDir, queuedFileName, queuedData);

        writeInput(limitedFileCountSubDir, queuedFileName, queuedData);

        writeVars(limitedFileCountSubDir, queuedFileName, queuedData);

    }

    /**
     * Zero-based: the first write for a module yields 0, then 1, 2 and so on.
     */
    private long incrementQueuedCountForModule( final String moduleName ) {
      Long moduleQueuedCounter = moduleNameToQueuedCounters.get( moduleName );
      if ( moduleQueuedCounter == null ) {
        moduleQueuedCounter = 0L;
      } else {
        moduleQueuedCounter += 1L;
      }
      moduleNameToQueuedCounters.put( moduleName, moduleQueuedCounter );
      return moduleQueuedCounter;
    }

    private long getNextLimitedFileCountDirNumber( final long moduleQueuedCounter ) {
      // Buckets start at 1 and hold 3000 entries each: counters 0 to 2999 map to bucket 1, 3000 to
      // bucket 2, and 6000 to bucket 3.
      return (long) Math.floor( moduleQueuedCounter/3000.0d ) +1;
    }

    private File createLimitedFileCountSubDirTree( final File moduleDir, final String moduleName, final String limitedFileCountSubDirName ) throws IOException {
      final File subDir = new File( moduleDir, limitedFileCountSubDirName );
      if ( !subDir.exists() ) {
        if ( Tracer.isDebugEnabled() ) {
          Tracer.debug( "backupUsers: create new limited-file-count directory for queued waitings for module=" + moduleName + " directory=" + subDir.getAbsolutePath() );
        }
        IOFileUtils.mkdirsWithCheck( subDir );
      }
      return subDir;
    }

  private File createModuleSubDir(final String moduleName) throws IOException {
    final File moduleDir = new File( poolDir, moduleName );
    IOFileUtils.mkdirsWithCheck( moduleDir );
    return moduleDir;
  }

  protected void writeData( final File limitedFileCountSubDir, final String queuedFileName, final ProcessingData queuedData ) throws IOException {
    final File dataDir = new File( limitedFileCountSubDir, QueuedFileConstants.POOL_DATA_DIR_NAME );
    IOFileUtils.mkdirsWithCheck( dataDir );
    final File queuedDataFile = new File( dataDir, queuedFileName );

    final ProcessingDataExternalizer pdExternalizer = new ProcessingDataExternalizer();
    DataOutputStream oos = null;
    try {
      oos = new DataOutputStream(new FileOutputStream(queuedDataFile));
      // The stream is closed in the finally block whether serialization succeeds or throws.
      pdExternalizer.writeObject(oos, queuedData);
    } finally {
      IBISPluginStreamUtils.close( oos );
    }
  }

  protected void writeInput( final File limitedFileCountSubDir, final String qdFileName, final ProcessingData queuedData ) throws IOException {
    final File inDir = new File( limitedFileCountSubDir, QueuedFileConstants.POOL_IN_DIR_NAME );
    IOFileUtils.mkdirsWithCheck( inDir );
    final File qInFile = new File( inDir, qdFileName );
    final InputStream pDataInput = getInputStream( queuedData );
    // When no input stream is available, no input file is written, and AbstractQueuedReader later
    // logs a warning for the missing file.
    if ( pDataInput != null ) {
      FileOutputStream fos = null;
      try {
        fos = new FileOutputStream( qInFile );
        IBISPluginStreamUtils.readStream( pDataInput, fos );
      } finally {
        // The source stream is closed together with the file stream, so the process's input cannot
        // be read again after backup.
        IBISPluginStreamUtils.close( pDataInput );
        IBISPluginStreamUtils.close( fos );
      }
    }
  }

  /**
   * Prefers the process's own streams and uses only the first one; when the array is null, it
   * falls back to the cache under the process's unique cache key, and the second debug line is
   * skipped on that path.
   */
  protected InputStream getInputStream(final ProcessingData data) throws IOException {
    final boolean debug = Tracer.isDebugEnabled();
    if (debug) {
      Tracer.debug("Before getInputStream: processingData=" + data);
    }

    final InputStream[] inputStreams = data.getInputStreams();
    if (inputStreams == null) {
      return edf.getQueuedInputStream(data.getUniqueCacheKey());
    }

    if (debug) {
      Tracer.debug("After getInputStream: processingData=" + data);
    }

    return inputStreams[0];
  }

  protected void writeVars( final File limitedFileCountSubDir, final String qdFileName, final ProcessingData queuedData ) throws IOException {
    final boolean debug = Tracer.isDebugEnabled();
    if (debug) {
      Tracer.debug( "Before writeVars: processingData=" + queuedData );
    }
    final File wfspDir = new File( limitedFileCountSubDir, QueuedFileConstants.POOL_WFSP_DIR_NAME );
    IOFileUtils.mkdirsWithCheck( wfspDir );
    final File qWfspFile = new File( wfspDir, qdFileName );

    // The variables come from the cache, not from the process object, so an entry without cached
    // variables depends on what getQueuedVariables returns.
    final IBISPropertyHandler queuedVariables = edf.getQueuedVariables( queuedData.getUniqueCacheKey() );
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream( qWfspFile );
      queuedVariables.writeAsXml( fos );
    } finally {
      IBISPluginStreamUtils.close(fos);
      if (debug) {
        Tracer.debug( "Before writeVars: processingData=" + queuedData );
      }
    }
  }

}
