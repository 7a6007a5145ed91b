/*
 * Changes the memory usage setting of a running workflow process. The process ID and the new
 * MemoryUsage text are read from the request and passed unchanged to modifyObjectOnServer with the
 * object type changeWorkflowMemoryUsage. The memory usage goes in the new-object-name argument.
 */
package com.velnonex.ibis.plugins.configuration.processors.diagrams;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.utils.VelnonexException;

import org.apache.commons.lang3.StringUtils;

/**
 * Processor to modify Workflow memory usage
 */
public class ModifyWorkflowMemoryUsageProcessor extends AbstractISConfigurationProcessor {

  public static final String OPERATION_MODIFY_WORKFLOW_MEMORY_USAGE = "modifyWorkflowMemoryUsage";

  @Override
  protected void doProcess() throws Exception {
    String processId = getProcessID();
    String memoryUsage = getMemoryUsage();

    modifyWorkflowMemoryUsage(processId, memoryUsage);
  }

  @Override
  protected String getOperationName() {
    return OPERATION_MODIFY_WORKFLOW_MEMORY_USAGE;
  }

  private void modifyWorkflowMemoryUsage(String processId, String memoryUsage) throws VelnonexException {
    String objectName = processId;
    String objectType = "changeWorkflowMemoryUsage";
    String newObjectName = memoryUsage;
    modifyObjectOnServer(objectName, objectType, newObjectName, "");
  }

  String getMemoryUsage(){
    return getTextFromChildElement("MemoryUsage");
  }

  String getProcessID(){
    String processId = getTextFromChildElement("ProcessId");
    if(isProcessIDNotSet(processId)){
      // A missing, blank or 0 process ID falls back to the ISProcessId system property.
      return getSystemPropertyHandler().getProperty("ISProcessId");
    } else{
      return processId;
    }
  }

  /**
   * Among non-blank values only the exact text 0 counts as unset, so 00 is returned as a real ID.
   */
  boolean isProcessIDNotSet(String processId){
    if (StringUtils.isNotBlank(processId)){
      return processId.equalsIgnoreCase("0");
    }
    return true;
  }
}
