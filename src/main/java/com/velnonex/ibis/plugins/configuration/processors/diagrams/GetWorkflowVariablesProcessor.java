/*
 * Serializes the system property handler with saveToString and sets the result as UTF-8 bytes
 * directly on the response, rather than as XML content.
 */
package com.velnonex.ibis.plugins.configuration.processors.diagrams;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.utils.StringUtil;

/**
 * Processor to get workflow variables
 *
 */
public class GetWorkflowVariablesProcessor extends AbstractISConfigurationProcessor {

  public static final String OPERATION_GET_WORKFLOW_VARIABLES = "getWorkflowVariables";

  @Override
  protected void doProcess() throws Exception {
    String variables = getSystemPropertyHandler().saveToString();

    getResponse().setBytes( StringUtil.getBytesUTF8( variables ) );
  }

  @Override
  protected String getOperationName() {
    return OPERATION_GET_WORKFLOW_VARIABLES;
  }

}
