/*
 * Decodes the data file with ProcessingDataExternalizer, the same externalizer
 * QueuedWriter.writeData uses to write it. The input stream and variables are attached afterwards
 * by AbstractQueuedReader.
 */
package com.velnonex.ibis.server.backup.process.queued;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.backup.RecoverySettings;
import com.velnonex.ibis.server.cache.ispn.externalizer.ProcessingDataExternalizer;
import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class QueuedReaderImpl extends AbstractQueuedReader {

  private static final IBISTracer Tracer = IBISTracer.getTracer( Migration.class );

  public QueuedReaderImpl(final RecoverySettings ctx, final DataFacade df, final String workflowName, final String moduleName) {
    super(ctx, df, workflowName, moduleName);
  }

  @Override
  protected ProcessingData readData( final File queuedDataFile ) throws IOException {
    DataInputStream dis = null;
    try {
      dis = new DataInputStream( new FileInputStream( queuedDataFile ) );
      final ProcessingDataExternalizer pdExternalizer = new ProcessingDataExternalizer();
      return pdExternalizer.readObject( dis );
    } finally {
      // The stream is closed whether decoding returns or throws, and any IOException goes up
      // through read to the restore loop.
      IBISPluginStreamUtils.close( dis );
    }
  }
}
