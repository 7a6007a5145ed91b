/*
 * Immutable snapshot of one queued job: its identifiers, workflow and module names, file details,
 * owner, process id, timing, status, priority and node. The constructor fixes every value and the
 * getters read them back. No value is validated, so any string may be null and every number is
 * kept exactly as given.
 */
package com.velnonex.ibis.server.data;

import java.util.Date;

public class QueueData {

  private final String globalPId;
  private final String workflowName;
  private final String moduleNameAndId;
  private final String tagName;
  private final String moduleType;
  private final String fileName;
  private final String owner;
  private final long processId;
  /**
   * Treated as milliseconds since the epoch, because toString passes it straight to
   * java.util.Date.
   */
  private final long startTime;
  /**
   * Unlike startTime, toString prints this as a raw number rather than as a date.
   */
  private final long nextStartTime;
  private final long fileSize;
  private final int status;
  private final int priority;
  private final String nodeName;


  /**
   * Assigns every argument unchanged, with no null or range checks, so the instance holds exactly
   * what the caller supplied.
   */
  public QueueData(String globalPId, String workflowName, String moduleNameAndId, String tagName,
      String moduleType, String fileName, String owner, long processId, long startTime, long nextStartTime,
      long fileSize, int status, int priority, String nodeName) {
    this.globalPId = globalPId;
    this.workflowName = workflowName;
    this.moduleNameAndId = moduleNameAndId;
    this.tagName = tagName;
    this.moduleType = moduleType;
    this.fileName = fileName;
    this.owner = owner;
    this.processId = processId;
    this.startTime = startTime;
    this.nextStartTime = nextStartTime;
    this.fileSize = fileSize;
    this.status = status;
    this.priority = priority;
    this.nodeName = nodeName;
  }

  public String getGlobalPId() {
    return globalPId;
  }

  public String getWorkflowName() {
    return workflowName;
  }

  public String getModuleNameAndId() {
    return moduleNameAndId;
  }

  public String getTagName() {
    return tagName;
  }

  public String getModuleType() {
    return moduleType;
  }

  public String getFileName() {
    return fileName;
  }

  public String getOwner() {
    return owner;
  }

  public long getProcessId() {
    return processId;
  }

  public long getStartTime() {
    return startTime;
  }

  public long getNextStartTime() {
    return nextStartTime;
  }

  public long getFileSize() {
    return fileSize;
  }

  public int getStatus() {
    return status;
  }

  public String getNodeName() {
    return nodeName;
  }

  @Override
  public String toString() {
    // Renders startTime through java.util.Date, so it uses the default format and the local time
    // zone, while nextStartTime and the other numbers print raw. The label 'moduleName' shows the
    // moduleNameAndId value.
    return "globalPId = " + globalPId + ", workflowName = " + workflowName + ", moduleName  = "
        + moduleNameAndId + ", tagName = " + tagName + ", moduleType = " + moduleType
        + ", fileName = " + fileName + ", owner  = " + owner + ", processId  = " + processId
        + ", startTime  = " + new Date(startTime) + ", nextStartTime  = " + nextStartTime
        + ", fileSize  = " + fileSize + ", status  = " + status + ", priority  = " + priority
        + ", nodeName = " + nodeName;
  }
}
