/*
 * Runs a model data import in two passes on one ModelDataImporter, first with the flag true and
 * then with false. The VelnonexException from the second pass is handed back as the call's result,
 * not thrown.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.AbstractClusterLockCallable;
import com.velnonex.ibis.server.data.importexport.ImportDataParams;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

public class ImportModelDataCallable extends AbstractClusterLockCallable<VelnonexException>{

  private static final IBISTracer Tracer = IBISTracer.getTracer(ImportModelDataCallable.class);
  /**
   * Passed unchanged to both import passes.
   */
  private final ImportDataParams importDataParams;
  
  public ImportModelDataCallable(ImportDataParams importDataParams) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("ImportModelDataCallable:");
    }
    this.importDataParams = importDataParams;
  }

  @Override
  public VelnonexException call() throws Exception {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("ImportModelDataCallable.call:begin");
    }
    
    // One importer instance serves both passes.
    ModelDataImporter modelDataImporter = new ModelDataImporter();

    //first pass, its result is ignored
    modelDataImporter.importData(importDataParams, true);
    //now start import retrieving exception object
    VelnonexException importProtocolAsException = modelDataImporter.importData(importDataParams, false);
    
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("ImportModelDataCallable.call:end");
    }
    
    // The protocol is returned as a value, so the caller decides what a non-null protocol means.
    return importProtocolAsException;

  }

}
