/*
 * XML element and type names for the process-list format, shared by the factory and the
 * serializer. Changing a value changes both reading and writing.
 */
package com.velnonex.ibis.server.utils.queue;

public final class QueueManagerProcessResources {
  
  public static final String PROCESSES_TO_START = "ProcessesToStart";
  public static final String WORKFLOW_NAME = "WorkflowName";
  public static final String FILE_NAME = "FileName";
  public static final String MODULE_NAME = "ModuleName";
  public static final String STATUS = "Status";
  public static final String TYPE_RETRY = "Retry";
  public static final String TYPE_STARTNOW = "StartNow";
  public static final String WORKFLOW_ID = "processid";

}
