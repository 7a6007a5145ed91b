/*
 * Performs no synchronization itself; doProcess only reports the operation as unsupported under
 * one condition and otherwise does nothing.
 */
package com.velnonex.ibis.plugins.configuration.processors.diagrams;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;

public class SynchronizeOrganigramProcessor extends AbstractISConfigurationProcessor {

  public static final String OPERATION_SYNCHRONIZE_ORGANIGRAMS = "synchronizeOrganigrams";

  @Override
  protected void doProcess() throws Exception {
    // When this login check is false, the operation returns without any effect.
    if (canLoginWithIBISClient()) {
      throwRemoteFunctionNotSupported();
    }
  }

  @Override
  protected String getOperationName() {
    return OPERATION_SYNCHRONIZE_ORGANIGRAMS;
  }

}
