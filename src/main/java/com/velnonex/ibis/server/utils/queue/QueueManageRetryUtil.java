/*
 * Locates the stored variables and data stream of a queued retry and resolves which workflow
 * module the retry should run in. Both lookups build a path-like key from the workflow's user
 * directory, its lowercased name, a folder ("error" or "work") and the retry file name. They ask
 * the execution data facade for the error copy first and the work copy second. Retry file names
 * may carry a mux module id and an input module id joined by "###", which the parsing helpers
 * split apart. Module lookup reads the "ISTagName" execution variable to choose between a tagged
 * workflow version and the HEAD version.
 */
package com.velnonex.ibis.server.utils.queue;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.datafacade.ExecutionDataFacade;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class QueueManageRetryUtil {

  private static final IBISTracer Tracer = IBISTracer.getTracer(QueueManageRetryUtil.class);

  
  /**
   * Returns the workflow execution variables of the given retry.
   */
  public static IBISPropertyHandler getRetryVariables(WorkflowData workflow, String fileName) throws IOException {
    
    // A null workflow yields null, but a valid workflow with no stored variables yields an empty
    // handler, so callers get two different "nothing found" results.
    if (workflow == null) {
      Tracer.warn("getRetryVariables: given workflowData is null");
      return null;
    }
    
    ExecutionDataFacade facade = ServerComponentRegistry.getInstance().getDataFacade().getExecutionDataFacade();
    
    // search first in the error folder
    String errorKey = getRetryErrorKey(workflow, fileName) + ".wfsp";
    // Example: user directory "/u", workflow "Orders", file "f1" gives
    // "/u/workflow/orders/error/f1.wfsp" on a '/' platform. The error copy is checked first, so it
    // wins when both folders hold data.
    if (facade.existsErrorVariables(errorKey)) {
      Tracer.debugf("getRetryVariables: returning data for errorKey=%s", errorKey);
      return facade.getErrorVariables(errorKey);
    }
    
    // search then in the work folder
    String workKey = getRetryWorkKey(workflow, fileName) + ".wfsp";
    if (facade.existsWFExecutionVariables(workKey)) {
      Tracer.debugf("getRetryVariables: returning data for workKey=%s", workKey);
      return facade.getWFExecutionVariables(workKey);
    }
    
    // if all search steps fail ...
    Tracer.warnf("getRetryVariables: data not found; errorKey=%s, workKey=%s", 
        errorKey,
        workKey);
    // The empty handler has no "ISTagName", so passing it to getRetryModuleData leads to the HEAD
    // module version.
    return new IBISPropertyHandler();
  }
  
  /**
   * Returns the data input stream of the retry.
   */
  public static InputStream getRetryDataStream(WorkflowData workflow, String fileName) throws IOException {
    
    if (workflow == null) {
      Tracer.warn("getRetryDataStream: given workflowData is null");
      return null;
    }

    ExecutionDataFacade facade = ServerComponentRegistry.getInstance().getDataFacade().getExecutionDataFacade();
    
    // search first in the error folder
    String errorKey = getRetryErrorKey(workflow, fileName);
    // Stream keys are the variable keys without the ".wfsp" suffix, so a retry's stream and its
    // variables share one base path.
    if (facade.existsErrorStream(errorKey)) {
      Tracer.debugf("getRetryDataStream: returning data for errorKey=%s", errorKey);
      return facade.getErrorInputStream(errorKey);
    }
    
    // search then in the work folder
    String workKey = getRetryWorkKey(workflow, fileName);
    if (facade.existsWFExecutionStream(workKey)) {
      Tracer.debugf("getRetryDataStream: returning data for workKey=%s", workKey);
      return facade.getWFExecutionInputStream(workKey);
    }

    // if all search steps fail ...
    Tracer.warnf("getRetryDataStream: data not found; errorKey=%s, workKey=%s", 
        errorKey,
        workKey);
    // Unlike getRetryVariables, a missing stream gives null, so callers must null-check before
    // reading.
    return null;
  }

  
  private static String getRetryWorkKey(WorkflowData workflow, String fileName) {
    // <user directory>/workflow/<workflow name>/work/<retry file name>
    return getRetryDirectoryName(workflow) + "work" + File.separator + fileName;
  }
  
  private static String getRetryErrorKey(WorkflowData workflow, String fileName) {
    // <user directory>/workflow/<workflow name>/error/<retry file name>
    return getRetryDirectoryName(workflow) + "error" + File.separator + fileName;
  }
  
  /**
   * The trailing separator lets the key builders append "work" or "error" directly. The workflow
   * name is lowercased, and a null name throws a NullPointerException here.
   */
  private static String getRetryDirectoryName(WorkflowData workflow) {
    return workflow.getUserDirectory() 
        + File.separator 
        + "workflow" 
        + File.separator 
        + workflow.getWorkflowName().toLowerCase() 
        + File.separator;    
  }  
  
  public static String getMuxModuleIdFromRetryFileName(String fileName) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getMuxModuleIdFromRetryFileName()");
    }
    // Stays "" for a null or empty file name.
    String result = "";
    if (StringUtil.isSet(fileName)) {
      // Example: "M1###IN2@7" gives "M1", "M1" gives "M1", and "###IN2" gives "" because the part
      // before the separator is empty.
      if (fileName.contains("###")) {
        // get the given module id which should be a mux module id
        result = fileName.split("###")[0];
      } else {
        // ... the given file name was directly a mux module id
        result = fileName;
      }
    }
    return result;
  }
  
  public static boolean isRetryOnMux(String fileName) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("isRetryOnMux()");
    }
    if (StringUtil.isSet(fileName)) {
      if (fileName.contains("###")) {
        // got mux module id and input module id
        String[] fileNameSplit = fileName.split("###");
        // Exactly two parts are required. "M1###" splits to just ["M1"] because String.split drops
        // trailing empty strings, so it returns false, and "A###B###C" has three parts, so it also
        // returns false.
        if (fileNameSplit.length == 2) {
          String muxInfo = fileNameSplit[1];
          return StringUtil.isSet(muxInfo);
        }
      }
    }  
    return false;
  }
  
  public static String getRetryMuxInputModuleId(String fileName) {
    Tracer.debug("getRetryPreviousMuxModuleId()");
    if (StringUtil.isSet(fileName)) {
      if (fileName.contains("###")) {
        // got mux module id and input module id
        String[] fileNameSplit = fileName.split("###");
        if (fileNameSplit.length == 2) {
          // Example: "M1###IN2@7" gives "IN2", while "M1###@7" gives "" because "@7".split("@")[0]
          // is empty.
          String muxInputModuleIdWithSuffix = fileNameSplit[1];
          
          // check if mux input module id is set
          if (StringUtil.isSet(muxInputModuleIdWithSuffix)) {
            
            // strip the suffix after '@'
            if (muxInputModuleIdWithSuffix.contains("@")) {
              return muxInputModuleIdWithSuffix.split("@")[0];
            } else {
              return muxInputModuleIdWithSuffix;
            }
          }
        }
      }
    }  

    return "";
  }
  
  public static WorkflowModuleData getRetryModuleData(String workflowName, String moduleId,
      IBISPropertyHandler workflowExecutionVariables) throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getRetryModuleData(); workflowName=" + workflowName + "; moduleId=" + moduleId);
    }
    WorkflowModuleData retryModuleData = null;
    
    // check, if the given process runs in a tagged workflow version
    // or in the HEAD version
    if (isTaggedVersion(workflowExecutionVariables)) {
      retryModuleData = getTaggedModuleVersion(workflowName, moduleId, workflowExecutionVariables);
    } else {
      retryModuleData = getHEADModuleVersion(workflowName, moduleId);
    }

    // be sure that the given module is still available
    if (retryModuleData == null) {
      // A null result from either lookup becomes this exception, with the module id and workflow
      // name passed as arguments to the "MissingConnectorInWF" key.
      throw new VelnonexException(
        "MissingConnectorInWF",
        moduleId,
        workflowName
      );
    }
    return retryModuleData;
  }

  private static WorkflowModuleData getHEADModuleVersion(String workflowName, String moduleId) {
    return IBISController.getInstance().getWorkflowEngine().
      getModuleDataForWorkflowAndModuleId(
        workflowName, 
        moduleId,
        false,
        null
      );
  }

  private static WorkflowModuleData getTaggedModuleVersion(String workflowName, String moduleId, 
      IBISPropertyHandler workflowExecutionVariables) {
    // Gives null when there are no variables or no tag name. Through getRetryModuleData this path
    // is only reached after isTaggedVersion has seen a tag.
    if (workflowExecutionVariables != null) {
      String tagName = getTagNameFromExecutionVariables(workflowExecutionVariables);
      if (StringUtil.isSet(tagName)) {
        IBISWorkflowEngine workflowEngine = IBISController.getInstance().getWorkflowEngine();
        return workflowEngine.getModuleDataForWorkflowAndModuleIdForTag(
          workflowName,
          moduleId,
          false,
          null,
          tagName
        );
      }
    }
    return null;
  }

  private static boolean isTaggedVersion(IBISPropertyHandler workflowExecutionVariables) {
    return StringUtil.isSet(getTagNameFromExecutionVariables(workflowExecutionVariables));
  }
  
  private static String getTagNameFromExecutionVariables(
      IBISPropertyHandler workflowExecutionVariables) {
    if (workflowExecutionVariables == null) {
      return "";
    }
    // The "" default means callers never receive a null tag name.
    return workflowExecutionVariables.getProperty("ISTagName", "");
  }
}
