package com.velnonex.ibis.server.execution.results;

import com.velnonex.ibis.utils.StringUtil;

import java.util.Vector;

/** 
 * Encapsulates the results of a workflow test run and works as a data
 * transfer object between client and server.
 * 
 */
public class WorkflowTestResult {

  /**
   * This field stores a String value representing the result of the test run.
   * The value is either a positive result message or an error message.
   */
  private String resultMessage = "";

  /**
   * Key of the process on the IS Server.
   */
  private String processId = "";

  /**
   * Builds a test result from the given list.
   */
  public static WorkflowTestResult buildFrom(Vector<String> list) {
    WorkflowTestResult result = new WorkflowTestResult();
    // A null or empty list yields a result whose message and process ID are both "".
    if (list == null || list.isEmpty()) {
      return result;
    }
    // Index 0 is the result message and index 1 the process ID. Further items are ignored, and a
    // one-item list leaves the process ID empty.
    if (list.size() >= 1) {
      result.setResultMessage(list.get(0));
    }
    if (list.size() >= 2) {
      result.setProcessId(list.get(1));
    }
    return result;
  }

  public String getResultMessage() {
    return resultMessage;
  }

  public void setResultMessage(String resultMessage) {
    this.resultMessage = resultMessage;
  }

  public String getProcessId() {
    return processId;
  }

  public void setProcessId(String processId) {
    this.processId = processId;
  }

  /**
   * Converts this test result to a list of string values.
   */
  public Vector<String> toList() {
    // Always yields exactly two items, in the order buildFrom reads them. The message must be
    // added first, because add(1, ...) needs index 0 to exist.
    Vector<String> result = new Vector<String>(2);
    addResultMessage(result);
    addProcessId(result);
    return result;
  }

  /**
   * Adds the result message as first item to the given list.
   */
  private void addResultMessage(Vector<String> result) {
    if (StringUtil.isSet(getResultMessage())) {
      result.add(0, getResultMessage());
    } else {
      result.add(0, "");
    }
  }

  /**
   * Adds the process id as second item to the given list.
   */
  private void addProcessId(Vector<String> result) {
    if (StringUtil.isSet(getProcessId())) {
      result.add(1, getProcessId());
    } else {
      result.add(1, "");
    }
  }

}
