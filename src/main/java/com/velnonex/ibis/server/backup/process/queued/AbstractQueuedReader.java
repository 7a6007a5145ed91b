/*
 * Rebuilds one queued process from three files. The subclass's readData decodes the data file into
 * a ProcessingData. The input file is then opened and attached as its input stream, and the
 * variables file is parsed into its workflow system properties. The last two steps change the
 * object readData returned, so readData must run first. A missing input or variables file is only
 * logged, as a warning and an error, so a process can be restored without them.
 */
package com.velnonex.ibis.server.backup.process.queued;

import com.velnonex.ibis.server.backup.RecoverySettings;
import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class AbstractQueuedReader implements QueuedReader {

  private static final IBISTracer Tracer = IBISTracer.getTracer( Migration.class );
  private final RecoverySettings ctx;
  private final DataFacade df;
  protected final String workflowName;
  protected final String moduleName;

  public AbstractQueuedReader(final RecoverySettings ctx, final DataFacade df, final String workflowName, final String moduleName) {
    this.ctx = ctx;
    this.df = df;
    this.workflowName = workflowName;
    this.moduleName = moduleName;
  }

  public ProcessingData read(final File queuedDataFile, final File queuedInputFile, final File queuedVarsFile) throws IOException {
    final ProcessingData pData = readData(queuedDataFile);

    // The opened stream is handed to the ProcessingData and not closed here, so whoever consumes
    // the process owns it.
    openAndSetInputStream(queuedInputFile, pData);

    readAndSetVariables(queuedVarsFile, pData);
    
    return pData;
  }

  private void readAndSetVariables(final File queuedVarsFile, final ProcessingData pData) throws FileNotFoundException {
    // try-with-resources closes the variables file after parsing, and an open or parse failure is
    // caught below, so it leaves pData without system properties instead of failing the read.
    try (final FileInputStream wfspFis = new FileInputStream(queuedVarsFile)) {
      final IBISPropertyHandler pDataPh = new IBISPropertyHandler();
      pDataPh.read( wfspFis );
      pData.setWorkflowSystemProperties( pDataPh );
    } catch (final IOException e) {
      Tracer.error("Missing variables for queued process, file=" + queuedVarsFile.getAbsolutePath());
    }
  }

  private void openAndSetInputStream(final File queuedInputFile, final ProcessingData pData) {
    try {
      final FileInputStream inFis = new FileInputStream( queuedInputFile );
      pData.setInputStream( inFis );
    } catch (final IOException e) {
      Tracer.warn("Missing input stream for queued process, file=" + queuedInputFile.getAbsolutePath());
    }
  }
  
  /**
   * Must return a non-null ProcessingData, because read then sets the input stream and variables
   * on it; IOException propagates out of read.
   */
  protected abstract ProcessingData readData(File queuedDataFile) throws IOException;
}
