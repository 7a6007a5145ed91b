/*
 * Static helpers for starting queued processes. They split legacy "name(id)" module strings, test
 * a module's plugin name, and build a workflow's user-directory path. Null or empty inputs give ""
 * instead of throwing.
 */
package com.velnonex.ibis.server.utils.queue;

import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.utils.StringUtil;

import java.io.File;

public final class QueueManagerStartUtil {
  
  @Deprecated
  public static String getModuleNameFromModuleNameWithID(String moduleNameAndId) {
    // Example: "Mod(12)" gives "Mod", and "(12)" gives "" because the text before the bracket is
    // empty.
    if (StringUtil.isSet(moduleNameAndId)) {
      if (moduleNameAndId.contains("(")) {
        return moduleNameAndId.split("\\(")[0];
      } else {
        // moduleNameAndId is already without suffix
        return moduleNameAndId;
      }
    }
    return "";
  }
  
  @Deprecated
  public static String getModuleIDFromModuleNameWithID(String moduleNameAndId) {
    if (StringUtil.isSet(moduleNameAndId)) {
      
      // check if the ID is in moduleNameAndId
      if (moduleNameAndId.contains("(")) {
        String[] moduleNameSplit = moduleNameAndId.split("\\(");
        if (moduleNameSplit.length == 2) {
          String moduleId = moduleNameSplit[1];
          if (StringUtil.isSet(moduleId)) {
            if (moduleId.contains(")")) {
              // Covers "Mod()", where only ")" follows the opening bracket.
              if (moduleId.length() == 1) {
                // only the closing bracket is left
                return "";
              } else {
                String[] moduleIdSplit = moduleId.split("\\)");
                return moduleIdSplit[0];
              }
            } else {
              return moduleId;
            }
          } else {
            // the ID is not set
            return "";
          }
        }
      }
    }
    // the ID not found
    return "";
  }
  
  public static boolean isVelnonexISConnector(GlobalModuleData module) {
    // Exact, case-sensitive match on the plugin name. A null plugin name gives false, but a null
    // module throws a NullPointerException.
    return "velnonex IS Connector".equals(module.getPluginName());
  }
  
  public static String getWorkflowUserDirectory(WorkflowData workflow) {
    if (workflow != null) {
      // Both the user directory and the workflow name are lowercased. Example: "/U" with workflow
      // "Orders" gives "/u/workflow/orders" on a '/' platform.
      return getUserDirectory(workflow).toLowerCase() 
        + File.separator + "workflow" 
        + File.separator + workflow.getWorkflowName().toLowerCase();
    }
    return "";
  }
  
  public static String getUserDirectory(WorkflowData workflow) {
    if (workflow != null) {
      return workflow.getUserDirectory();
    }
    return "";
  }

}
