/*
 * Restores correlation sets from archives that use the older layout, where they sit under
 * tmp/wsdlCorrelation in the pack directory. restoreAll reads that one file through
 * CorrelationSetReader and hands each map-typed entry to the execution data facade.
 */
package com.velnonex.ibis.server.backup.correlation;

import com.velnonex.ibis.server.backup.ExecutionContext;
import com.velnonex.ibis.server.datafacade.ExecutionDataFacade;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.io.File;
import java.util.List;

public class CorrelationSetRestore61 {

  private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);

  private final File packDir;
  private final ExecutionDataFacade edf;

  public CorrelationSetRestore61(ExecutionContext execCtx, File packDir) {
    this.packDir = packDir;
    this.edf = execCtx.getDataFacade().getExecutionDataFacade();
  }

  public void restoreAll() throws VelnonexException {
    // Resolves to packDir/tmp/wsdlCorrelation/is_correlations.xml.
    File file = new File(packDir, CorrelationFileConstants.CORRELATION_SETS_DIR_RELATIVE_PATH_61 + File.separator + CorrelationFileConstants.CORRELATION_SETS_FILE_NAME);
    // An archive without this file restores nothing and raises no error.
    if (file.exists()) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("Restoring correlation sets from file=" + file);
      }

      List<IBISProperty> correlationSets = new CorrelationSetReader().read(file);
      for (IBISProperty correlationSet : correlationSets) {
        // Only map properties can be stored as correlation sets. Any other entry is logged and
        // skipped, and restoring goes on with the next one.
        if (correlationSet instanceof MapProperty) {
          edf.setCorrelationSetInstances((MapProperty) correlationSet);
        } else {
          Tracer.warn("Invalid correlation set=" + correlationSet.toString());
        }
      }
    } }
}
