/*
 * Restores the queued pool that QueuedBackup wrote for one workflow directory, whose name is used
 * as the workflow name. It walks pool/<module>/<bucket>. For each file in data, it reads the
 * same-named files from in and wfsp through a version-specific reader and adds the process to the
 * job data facade. Unless a restore or migration is running, it also hands the process to the
 * scheduler. Progress and failures are appended as HTML paragraphs to the static
 * queuedRestoreReport. Any exception stops the walk and is rethrown as VelnonexException.
 */
package com.velnonex.ibis.server.backup.process.queued;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.backup.RecoverySettings;
import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;

public class QueuedRestore {
   
   private final static IBISTracer Tracer = IBISTracer.getTracer( Migration.class );
   /**
    * Static and public, so every instance and call appends to the same builder, and nothing here
    * clears it.
    */
   public static StringBuilder queuedRestoreReport = new StringBuilder();
   private final RecoverySettings ctx;
   private final DataFacade df;

   public QueuedRestore( final RecoverySettings ctx, final DataFacade df ) {
      this.ctx = ctx;
      this.df = df;
   }

  public void restoreAll(final File wfDataDirFile) throws VelnonexException {
    try {
      final String workflowName = wfDataDirFile.getName();
      
      final File poolDirFile = new File( wfDataDirFile, QueuedFileConstants.POOL_DIR_NAME );
      // A workflow without a pool is reported and skipped, not treated as an error.
      if ( !poolDirFile.exists() ) {
        Tracer.debug("No queued data pool directory below workflow directory=" + wfDataDirFile.getAbsolutePath());
        queuedRestoreReport.append("<p>No queued data pool directory below workflow directory=" + wfDataDirFile.getAbsolutePath() + "</p>");
        return;
      }
      
      if ( Tracer.isDebugEnabled() ) {
        Tracer.debug("Reading queued pool from directory=" + poolDirFile.getAbsolutePath());
      }
      
      // File.list returns null when the path is not a directory or cannot be read.
      final String[] mNames = poolDirFile.list();
      if ( mNames == null ) {
        Tracer.error("Failed to retrieve files in queued pool directory=" + poolDirFile.getAbsolutePath());
        queuedRestoreReport.append("<p>Failed to retrieve files in queued pool directory=" + poolDirFile.getAbsolutePath() + "</p>");
        return;
      }

      for(int i=0; i<mNames.length; i++) {
        // Every entry of the pool directory is taken as a module name, which is passed to the
        // reader and, for older sources, stored on each process.
        final String moduleName = mNames[i];
        final File mNameFile = new File(poolDirFile, moduleName);
        
        final String[] subDirNames = mNameFile.list();
        for(int j=0; j<subDirNames.length; j++) {
          final File subDir = new File( mNameFile, subDirNames[j]);
          final File dataDir = new File( subDir, QueuedFileConstants.POOL_DATA_DIR_NAME );
          final File inputDir = new File( subDir, QueuedFileConstants.POOL_IN_DIR_NAME );
          final File wfspDir = new File( subDir, QueuedFileConstants.POOL_WFSP_DIR_NAME );
          
          // A new reader is built for each bucket, with the version choice taken from ctx.
          final QueuedReader queuedReader = new QueuedReaderFactory().create(ctx, df, workflowName, moduleName);
          // A bucket lacking any one of the three subdirectories is skipped without a log entry.
          if (dataDir.exists() && inputDir.exists() && wfspDir.exists()) {
            final String[] dataFileNames = dataDir.list();
            // Files are paired by name, so data/p1@42 is read together with in/p1@42 and
            // wfsp/p1@42.
            for(String qDataFileName : dataFileNames) {
              final File queuedDataFile = new File(dataDir, qDataFileName);
              final File queuedInputFile = new File(inputDir, qDataFileName);
              final File queuedVarsFile = new File(wfspDir, qDataFileName);
              
              final ProcessingData queuedProcess = queuedReader.read( queuedDataFile, queuedInputFile, queuedVarsFile );
              df.getJobDataFacade().addAsync(queuedProcess);
              
              if (!ctx.isDoMigration() && !ctx.isDoRestore()) { // schedule immediately unless a restore or migration is running
                  IBISController.getInstance().getSchedulerInstance().addConversion(queuedProcess);
              }
            }
          }
        }
      }
    } catch (final Exception ex) {
       // The exception message is appended directly after the word "workflow", with no separator.
       queuedRestoreReport.append("<p><b><font color=#FF0000>ERROR :</font></b> Failed to restore queued data for workflow" + ex.getMessage() + "</p>");
      throw new VelnonexException("Failed to restore queued data for workflow", ex);
    }
  }
}
