/*
 * Mutable record of one queued process of type Retry or StartNow. QueueManagerProcessFactory fills
 * it from XML and QueueManagerProcessSerializer turns it back into XML.
 */
package com.velnonex.ibis.server.utils.queue;

public class QueueManagerProcess {
  
  public enum Type {
    Retry, StartNow
  }
  
  /**
   * The type is fixed by the constructor because its setter is private. A null type makes both
   * isType checks false, which the serializer rejects.
   */
  private Type type = null;
  /**
   * Empty-string defaults mean fields the XML never set serialize as empty element text rather
   * than null.
   */
  private String workflowName = "";
  private String fileName = "";
  private String moduleName = "";
  private String status = "";
	private String workflowid ="";
  
  public QueueManagerProcess(Type type) {
    setType(type);
  }
  
  private void setType(Type type) {
    this.type = type;
  }
  
  public boolean isTypeRetry() {
    return type == Type.Retry;
  }
  
  public boolean isTypeStartNow() {
    return type == Type.StartNow;
  }
  
  public Type getType() {
    return type;
  }
  
  public String getFileName() {
    return fileName;
  }
  
  public String getModuleName() {
    return moduleName;
  }
  
  public String getStatus() {
    return status;
  }
  
  public String getWorkflowName() {
    return workflowName;
  }
  
  public String getWorkflowid() {
  	return workflowid;
  }
  
  public void setFileName(String fileName) {
    this.fileName = fileName;
  }
  
  public void setModuleName(String moduleName) {
    this.moduleName = moduleName;
  }
  
  public void setStatus(String status) {
    this.status = status;
  }
  
  public void setWorkflowName(String workflowName) {
    this.workflowName = workflowName;
  }
  
  public void setWorkflowid(String workflowid) {
  	this.workflowid = workflowid;
  }
}
