package com.velnonex.ibis.configuration.workflowtool.dialogs;

import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawSurface;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.io.Serializable;

/**
 * Holds the settings shown and edited in the workflow dialogs for one workflow. Setters store
 * values as given, with no range or null checks, so callers must pass values the dialogs can
 * display.
 */
public class WorkflowDialogModel implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Property key for "is executable" property.
   */
  public static final String PROPERTY_KEY_BPDISEXECUTABLE = "IsExecutable";

  /** the type of the workflow */
  private String fWorkflowType;

  /**
   * Null when the model is built from a type only; set when it is built from an existing workflow.
   */
  private I_Workflow fWorkflow;

  /** the name of the workflow */
  private TranslatableText fWorkflowName;

  /** the group in which the workflow is located */
  private TranslatableText fWorkflowGroup;

  /** the responsible person of the workflow */
  private String fRepsonsibleForDiagram;

  /** the description of the workflow */
  private TranslatableText fComment;

  /** the e-mail adress to send notifications to */
  private String fEMail;

  /** the priority of the workflow */
  private String fPriority;

  /** the XPath version to be used in this workflow */
  private String fXPathVersion;

  /** number of input and output messages to be logged */
  private String fInputOuputNumberMessages;

  /** if set, e-mail notifications are disabled */
  private boolean fEMailDisabled;

  /** if set, the diagram is activated */
  private boolean fIsActive;

  /** if set, the diagram may run in multiple instances simultaneously */
  private boolean fRunsParallel;

  /** if set, data will be handled transient at runtime */
  private boolean fIsTransientMode;

  /**
   * If enabled the activity will monitor the complete data flow path to
   * allow tracking the single processed document. All data transfers, mapping
   * results etc. will be written to the system log dataStore.
   */
  private boolean fTransientModeMonitoringSystemLog;

  /**
   * By activating this transient data objects will be stored in a separate file system.
   */
  private boolean fTransientModeDataStorageFileSystem;

  /**
   * Transient data objects will be stored in the RDBMS using a transaction which will be unrolled after processing.
   */
  private boolean fTransientModeDataStorageTransactionMode;

  /** if set, the messages will get schema checked */
  private boolean fSchemaCheck;

  /**
   * if set, the input/output messages will be logged
   */
  private boolean fInputOutputLogging;

  /**
   * if set, the input/output messages will be synchronized with the system log
   */
  private boolean fInputOutputLoggingSynchronized;

  /**
   * If enabled, the workflow instance creates entries in the system log
   */
  private boolean fSystemLogging;

  /**
   * If enabled, the system tries to minimize memory usage for this workflow
   */
  private boolean fMemoryUsageRestricted;

  /**
   * Minimum number of days that entries must exist until they are deleted.
   */
  private long fMinDaysInSystemLog;

  /**
   * Minimum number of total entries in a system log. No deletion must take place
   * if number totals are reached.
   */
  private long fMinCountInSystemLog;

  /**
   * Maximum number of threads/instances allowed for running in parallel.
   */
  private int fThreadLimit;

  /**
   * Whether this workflow is running privileged or not
   */
  private boolean privileged;

  /** the meta data every workflow can contain */
  private MapProperty fMetadata;

  /**
   * The percentage of how much memory can be used
   */
  private int fMemoryUsage;

  /**
   * The timeout for the memory usage
   */
  private int fMemoryUsageTimeout;

  /**
   * Has the given diagram protected areas?
   */
  private boolean fHasProtectedAreas;

  /** shows if workflow is marked as executable (used only for BPD diagram) */
  private boolean fIsExecutable;

  /**
   * Constraints diagram workflows can create XSD schemas in two modes:
   * - From workflow name, GUI area connections and requirement types
   * - From workflow name and XML schema mapping
   * Thus, dialogs should show different parameters and buttons if the associated workflow exists
   * and has XML schema mapping so that the new buttons are displayed.
   */
  private boolean constraintsDiagramInXsdMode;

  /**
   * Builds a model with defaults for a new workflow of the given type. Workflow and metadata stay
   * null here, so code reading them must handle null for new workflows.
   */
  public WorkflowDialogModel(String workflowType) {
    fWorkflow = null;
    fMetadata = null;

    fWorkflowName = new TranslatableText("");
    fWorkflowGroup = new TranslatableText("");

    fRepsonsibleForDiagram = "";
    fComment = new TranslatableText("");

    fEMail = "";
    fPriority = "normal";

    fXPathVersion = "3.1";

    // The message count is kept as text, so "0" rather than the number 0.
    fInputOuputNumberMessages = "0";

    fEMailDisabled = false;
    fIsActive = false;
    fRunsParallel = false;

    fSchemaCheck = false;
    fInputOutputLogging = false;
    fInputOutputLoggingSynchronized = false;
    fSystemLogging = false;

    fMemoryUsageRestricted = false;

    // System log retention defaults to at least 10 days and 10000 entries.
    fMinDaysInSystemLog = 10;
    fMinCountInSystemLog = 10000;

    fThreadLimit = 0;

    setPrivileged(false);

    // Memory usage defaults to 50 percent with a timeout of 1800.
    fMemoryUsage = 50;
    fMemoryUsageTimeout = 1800;

    fIsTransientMode = false;
    fTransientModeMonitoringSystemLog = false;
    // File system storage is the only transient flag switched on by default, even though transient
    // mode itself is off.
    fTransientModeDataStorageFileSystem = true;
    fTransientModeDataStorageTransactionMode = false;

    fHasProtectedAreas = false;

    fIsExecutable = false;

    constraintsDiagramInXsdMode = false;

    // The type is the only caller-supplied value and is set last, after all defaults.
    setWorkflowType(workflowType);
  }

  /**
   * Starts from the values copied from the workflow, then replaces its active flag and metadata
   * with the given ones. These two calls must stay after this(workflow), or the copied values
   * would overwrite them.
   */
  public WorkflowDialogModel(I_Workflow workflow, MapProperty metadata, boolean isActive) {
    this(workflow);
    setActive(isActive);
    setMetadata(metadata);
  }

  /**
   * Copies the settings of an existing workflow. The workflow, its type, its group and its
   * metadata must not be null, since all are dereferenced here.
   */
  public WorkflowDialogModel(I_Workflow workflow) {
    // Defaults are applied first, so any field not copied below keeps its default. For example,
    // the XSD mode stays false for workflows that are not constraints diagrams.
    this(workflow.getType());
    setWorkflow(workflow);

    setWorkflowName( new TranslatableText(workflow.getTranslatableName()));
    setWorkflowGroup( new TranslatableText(workflow.getGroup().getTranslatableName()));
    setResponsible(workflow.getResponsibleForDiagram());
    setComment( new TranslatableText(workflow.getTranslatableComment(), true));
    setEMail(workflow.getEmail());
    setEMailDisabled(workflow.isEmailDisabled());
    setRunsParallel(workflow.runsParallel());
    setPriority(workflow.getPriority());

    setTransientMode(workflow.isTransientMode());
    setTransientModeDataStorageFileSystem(workflow.isTransientModeDataStorageFileSystem());
    setTransientModeDataStorageTransactionMode(workflow.isTransientModeDataStorageTransactionMode());
    setTransientModeMonitoringSystemLog(workflow.isTransientModeMonitoringSystemLog());

    /* package the system config parameters together into the workflow dialog model */
    setSchemaCheck(workflow.isSchemaCheckOfModuleMessagesActive());
    setXPathVersion(workflow.getXPathVersion());
    setInputOutputLogging(workflow.isInputOutputLogging());
    setNumberOfInputOutputMessages(workflow.getInputOutputNumberMessages());
    setInputOutputLoggingSynchronized(workflow.isInputOutputSynchronizedWithSystemLog());
    setSystemLogging(workflow.isSystemLogging());
    setMinDaysInSystemLog(workflow.getMinDaysInSystemLog());
    setMinCountInSystemLog(workflow.getMinCountInSystemLog());

    setThreadLimit(workflow.getThreadLimit());

    setPrivileged(workflow.isPrivileged());

    /* workflow specific memory models */
    setMemoryUsageRestricted(workflow.isMemoryUsageRestricted());
    setMemoryUsage(workflow.getMemoryUsage());
    setMemoryUsageTimeout(workflow.getMemoryUsageTimeout());

    /* package the meta data with the workflow dialog model */
    setMetadata(workflow.getMetadata().toMapProperty());

    // This overwrites the active flag set by the defaults; the three-argument constructor
    // overwrites it again afterwards.
    setActive(workflow.isActive());

    setHasProtectedAreas(workflow.isWithProtectedAreas());

    // Only "bpd" workflows can be executable. For them, a missing "IsExecutable" property counts
    // as false.
    setIsExecutable(workflow.getType().equals("bpd") && workflow.getProperties().getBoolProperty(PROPERTY_KEY_BPDISEXECUTABLE, false));

    // The XSD mode is only evaluated for constraints diagrams; for other types it keeps its
    // default of false.
    if (workflow.isOfType("constraintsdiagram") ) {
      setConstraintsDiagramInXsdMode(ConstraintsDiagramDrawSurface.workflowHasXsdMapping(workflow));
    }
  }

  public void setWorkflowType(String workflowType) {
    fWorkflowType = workflowType;
  }

  public String getWorkflowType() {
    return fWorkflowType;
  }

  public void setWorkflow(I_Workflow workflow) {
    fWorkflow = workflow;
  }

  public I_Workflow getWorkflow() {
    return fWorkflow;
  }

  public void setWorkflowName(TranslatableText workflowName) {
    fWorkflowName = workflowName;
  }

  public TranslatableText getWorkflowName() {
    return fWorkflowName;
  }

  public void setWorkflowGroup(TranslatableText workflowGroup) {
    fWorkflowGroup = workflowGroup;
  }

  public TranslatableText getWorkflowGroup() {
    return fWorkflowGroup;
  }

  public void setResponsible(String responsibleForDiagram) {
    fRepsonsibleForDiagram = responsibleForDiagram;
  }

  public String getResponsible() {
    return fRepsonsibleForDiagram;
  }

  public void setComment(TranslatableText comment) {
    fComment = comment;
  }

  public TranslatableText getComment() {
    return fComment;
  }

  public void setEMail(String email) {
    fEMail = email;
  }

  public String getEMail() {
    return fEMail;
  }

  public void setPriority(String priority) {
    fPriority = priority;
  }

  public String getPriority() {
    return fPriority;
  }

  public void setXPathVersion(String xPathVersion) {
    fXPathVersion = xPathVersion;
  }

  public String getXPathVersion() {
    return fXPathVersion;
  }

  public void setNumberOfInputOutputMessages(String inputOutputNumberMessages) {
    fInputOuputNumberMessages = inputOutputNumberMessages;
  }

  public String getNumberOfInputOutputMessages() {
    return fInputOuputNumberMessages;
  }

  public void setEMailDisabled(boolean emailDisabled) {
    fEMailDisabled = emailDisabled;
  }

  public boolean isEMailDisabled() {
    return fEMailDisabled;
  }

  public void setActive(boolean isActive) {
    fIsActive = isActive;
  }

  public boolean isActive() {
    return fIsActive;
  }

  public void setRunsParallel(boolean runsParallel) {
    fRunsParallel = runsParallel;
  }

  public boolean isRunsParallel() {
    return fRunsParallel;
  }

  public void setTransientMode(boolean isTransientMode) {
    fIsTransientMode = isTransientMode;
  }

  public boolean isTransientMode() {
    return fIsTransientMode;
  }

  public void setSchemaCheck(boolean schemaCheckModuleMessages) {
    fSchemaCheck = schemaCheckModuleMessages;
  }

  public boolean isSchemaCheck() {
    return fSchemaCheck;
  }

  public void setInputOutputLogging(boolean isInputOutputLogging) {
    fInputOutputLogging = isInputOutputLogging;
  }

  public boolean isInputOutputLogging() {
    return fInputOutputLogging;
  }

  public void setInputOutputLoggingSynchronized(boolean inputOutputSynchronizedWithSystemLog) {
    fInputOutputLoggingSynchronized = inputOutputSynchronizedWithSystemLog;
  }

  public boolean isInputOutputLoggingSynchronized() {
    return fInputOutputLoggingSynchronized;
  }

  public void setSystemLogging(boolean systemLogging) {
    fSystemLogging = systemLogging;
  }

  public boolean isSystemLogging() {
    return fSystemLogging;
  }

  public void setMemoryUsageRestricted(boolean memoryUsageRestricted) {
    fMemoryUsageRestricted = memoryUsageRestricted;
  }

  public boolean isMemoryUsageRestricted() {
    return fMemoryUsageRestricted;
  }

  public void setMinDaysInSystemLog(long minDaysInSystemLog) {
    fMinDaysInSystemLog = minDaysInSystemLog;
  }

  public long getMinDaysInSystemLog() {
    return fMinDaysInSystemLog;
  }

  public void setMinCountInSystemLog(long minCountInSystemLog) {
    fMinCountInSystemLog = minCountInSystemLog;
  }

  public long getMinCountInSystemLog() {
    return fMinCountInSystemLog;
  }

  public void setThreadLimit(int threadLimit) {
    fThreadLimit = threadLimit;
  }

  public int getThreadLimit() {
    return fThreadLimit;
  }

  public void setPrivileged(boolean privileged) {
    this.privileged = privileged;
  }

  public boolean isPrivileged() {
    return privileged;
  }

  /**
   * Stores the given reference; this class takes no copy, so changes to the map are seen through
   * the model.
   */
  public void setMetadata(MapProperty metadata) {
    fMetadata = metadata;
  }

  public MapProperty getMetadata() {
    return fMetadata;
  }

  public void setMemoryUsage(int memoryUsage) {
    fMemoryUsage = memoryUsage;
  }

  public int getMemoryUsage() {
    return fMemoryUsage;
  }

  public void setMemoryUsageTimeout(int memoryUsageTimeout) {
    fMemoryUsageTimeout = memoryUsageTimeout;
  }

  public int getMemoryUsageTimeout() {
    return fMemoryUsageTimeout;
  }

  public boolean isTransientModeMonitoringSystemLog() {
    return fTransientModeMonitoringSystemLog;
  }

  public void setTransientModeMonitoringSystemLog(boolean activateMonitoring) {
    fTransientModeMonitoringSystemLog = activateMonitoring;
  }

  public boolean isTransientModeDataStorageFileSystem() {
    return fTransientModeDataStorageFileSystem;
  }

  public void setTransientModeDataStorageFileSystem(boolean fileSystem) {
    fTransientModeDataStorageFileSystem = fileSystem;
  }

  public boolean isTransientModeDataStorageTransactionMode() {
    return fTransientModeDataStorageTransactionMode;
  }

  public void setTransientModeDataStorageTransactionMode(boolean activateTransactionMode) {
    fTransientModeDataStorageTransactionMode = activateTransactionMode;
  }

  public void setHasProtectedAreas(boolean hasProtectedAreas) {
    fHasProtectedAreas = hasProtectedAreas;
  }

  public boolean hasProtectedAreas() {
    return fHasProtectedAreas;
  }

  public void setIsExecutable(boolean isExecutable) {
    fIsExecutable = isExecutable;
  }

  public boolean isExecutable() {
    return fIsExecutable;
  }

  public void setConstraintsDiagramInXsdMode(boolean constraintsDiagramInXsdMode) {
    this.constraintsDiagramInXsdMode = constraintsDiagramInXsdMode;
  }

  public boolean isConstraintsDiagramInXsdMode() {
    return constraintsDiagramInXsdMode;
  }

}
