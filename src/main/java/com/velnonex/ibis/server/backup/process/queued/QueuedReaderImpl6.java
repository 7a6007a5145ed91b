/*
 * Handles data from older sources: it decodes as the parent does, then overwrites the workflow
 * name, module name, creation time and priority.
 */
package com.velnonex.ibis.server.backup.process.queued;

import com.velnonex.ibis.server.backup.RecoverySettings;
import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.datafacade.DataFacade;

import java.io.File;
import java.io.IOException;

public class QueuedReaderImpl6 extends QueuedReaderImpl {

  public QueuedReaderImpl6(final RecoverySettings ctx, final DataFacade df, final String workflowName, final String moduleName) {
    super(ctx, df, workflowName, moduleName);
  }

  @Override
  protected ProcessingData readData( final File queuedDataFile ) throws IOException {
    final ProcessingData queuedData = super.readData( queuedDataFile );
    // Both names come from the pool path, the workflow directory name and the module directory
    // name, as passed to the factory.
    queuedData.setWorkflowName( workflowName );
    queuedData.setModuleName( moduleName );
    // The creation time becomes the moment of restore, so every process read in the same run gets
    // a time from that run.
    final long now = System.currentTimeMillis();
    queuedData.setCreationTime( now );
    final String priorityNormal = "normal";
    queuedData.setPriority( priorityNormal );
    return queuedData;
  }

}
