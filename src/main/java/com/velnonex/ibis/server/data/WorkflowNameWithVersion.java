/*
 * Splits a "name.@@@.version" string into a WorkflowName and a version string, treating a missing,
 * unset or any-case "head" version as lowercase "head".
 */
package com.velnonex.ibis.server.data;

import com.velnonex.ibis.server.workflow.WorkflowName;
import com.velnonex.ibis.utils.StringUtil;

/**
 * Holds a workflow name together with its version.
 * 
 */
public class WorkflowNameWithVersion {

  private final WorkflowName workflowName;

  private final String version;

  /**
   * 
   * @param concatenatedString workflowname and version must be seperated with '.@@@.'. e.g.
   *          'myworkflow.@@@.head';
   */
  public WorkflowNameWithVersion(String concatenatedString) {
    // split takes a regular expression; "myworkflow.@@@.head" gives ["myworkflow", "head"], and a
    // string without the separator leaves a single element, so the version falls back to "head".
    String[] strings = concatenatedString.split(".@@@.");
    this.workflowName = new WorkflowName(strings[0]);
    String versionTmp = strings.length > 1 ? strings[1] : null;
    if (StringUtil.isNotSet(versionTmp) || "head".equalsIgnoreCase(versionTmp)) {
      this.version = "head";
    } else {
      this.version = versionTmp;
    }
  }

  public String getWorkflowName() {
    return workflowName.getName();
  }

  public WorkflowName getWorkflowNameObject() {
    return workflowName;
  }

  public String getVersion() {
    return version;
  }

  public boolean isHead() {
    // Exact comparison is enough, because the constructor stores every spelling of head as
    // lowercase "head".
    return "head".equals(version);
  }

}
