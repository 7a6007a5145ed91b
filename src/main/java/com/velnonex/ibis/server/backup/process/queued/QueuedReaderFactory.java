/*
 * Chooses how queued data is decoded according to the source version recorded in the recovery
 * settings.
 */
package com.velnonex.ibis.server.backup.process.queued;

import com.velnonex.ibis.common.version.IbisVersions;
import com.velnonex.ibis.server.backup.RecoverySettings;
import com.velnonex.ibis.server.datafacade.DataFacade;

public class QueuedReaderFactory {

  QueuedReader create( final RecoverySettings ctx, final DataFacade df, final String workflowName, final String moduleName ) {
    // Sources below IBIS_VERSION_70, comparing without patch level, get QueuedReaderImpl6, which
    // fills in fields after decoding; all others get the plain QueuedReaderImpl.
    if ( ctx.getSourceIbisVersion().isSmallerThanIgnoringPatchLevel( IbisVersions.IBIS_VERSION_70 ) ) {
      return new QueuedReaderImpl6(ctx, df, workflowName, moduleName);
    } else {
      return new QueuedReaderImpl(ctx, df, workflowName, moduleName);
    }
  }
  
}
