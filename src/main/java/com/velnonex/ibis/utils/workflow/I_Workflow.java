package com.velnonex.ibis.utils.workflow;

import com.velnonex.ibis.configuration.workflowtool.WorkflowIdentifier;
import com.velnonex.ibis.configuration.workflowtool.unittest.TestCaseInfo;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.correlation.CorrelationSet;
import com.velnonex.ibis.utils.workflow.correlation.CorrelationSets;
import com.velnonex.ibis.utils.workflow.partnerlink.WorkflowPartnerLink;
import com.velnonex.ibis.utils.workflow.partnerlink.WorkflowPartnerLinks;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchema;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchemas;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDLs;

import java.util.Collection;
import java.util.List;

/**
 * A workflow holds its modules and transitions, debug markers on those transitions, and its
 * settings. The DEFAULT_ constants hold the default value for the setting of the same topic below.
 */
public interface I_Workflow extends I_WorkflowObject {

  public static final String STATUS_NEW = "new"; //$NON-NLS-1$
  public static final String STATUS_MODIFIED = "modified"; //$NON-NLS-1$

  public static final String TYPE_TECHNICAL = "technical"; //$NON-NLS-1$
  public static final String TYPE_ORGANIGRAM = "organigram"; //$NON-NLS-1$
  public static final String TYPE_SYSTEMDIAGRAM = "systemdiagram"; //$NON-NLS-1$
  public static final String TYPE_ALL = "all"; //$NON-NLS-1$
  /**
   * The constant's name and its value differ: the stored string is "constraintsdiagram". Compare
   * against this constant, never against a string built from its name.
   */
  public static final String TYPE_RESOURCEDIAGRAM = "constraintsdiagram"; //$NON-NLS-1$
  public static final String TYPE_BPD = "bpd"; //$NON-NLS-1$
  public static final String TYPE_SOAMAP = "soamap"; //$NON-NLS-1$
  public static final String TYPE_PROCESSMAP = "processmap"; //$NON-NLS-1$
  /**
   * Holds six of the eight TYPE_ constants. TYPE_ALL and TYPE_SOAMAP are not in it, so a loop over
   * this array never sees them.
   */
  public static final String[] ALL_TYPES = new String[] { TYPE_TECHNICAL, TYPE_ORGANIGRAM, TYPE_SYSTEMDIAGRAM,
      TYPE_RESOURCEDIAGRAM, TYPE_BPD, TYPE_PROCESSMAP };

  /**
   * Seven priority levels run from lowest to highest. getPriority and setPriority pass these
   * strings, not numbers, so the order cannot be read from the value itself.
   */
  public static final String PRIORITY_LOWEST = "lowest"; //$NON-NLS-1$
  public static final String PRIORITY_LOWER = "lower"; //$NON-NLS-1$
  public static final String PRIORITY_LOW = "low"; //$NON-NLS-1$
  public static final String PRIORITY_NORMAL = "normal"; //$NON-NLS-1$
  public static final String PRIORITY_HIGH = "high"; //$NON-NLS-1$
  public static final String PRIORITY_HIGHER = "higher"; //$NON-NLS-1$
  public static final String PRIORITY_HIGHEST = "highest"; //$NON-NLS-1$

  /**
   * Equals PRIORITY_NORMAL, the string "normal".
   */
  public static final String DEFAULT_PRIORITY = PRIORITY_NORMAL;
  public static final boolean DEFAULT_PARALLEL = false;
  public static final boolean DEFAULT_TRANSIENT = false;
  /**
   * This is the only transient default that is true.
   */
  public static final boolean DEFAULT_TRANSIENTDATASTORAGE_FILESYSTEM = true;
  public static final boolean DEFAULT_TRANSIENTDATASTORAGE_TRANSACTIONMODE = false;
  public static final boolean DEFAULT_TRANSIENT_MONITORINGSYSTEMLOG = false;
  public static final boolean DEFAULT_SCHEMACHECK_OF_MODULEMESSAGES = false;
  /**
   * The XPath version is held as the String "3.1", to match getXPathVersion and setXPathVersion.
   */
  public static final String DEFAULT_XPATH_VERSION = "3.1"; //$NON-NLS-1$
  public static final boolean DEFAULT_EMAIL_DISABLED = false;
  public static final int DEFAULT_THEAD_LIMIT = 0;

  public static final boolean DEFAULT_INPUT_OUTPUT_LOGGING = false;
  /**
   * This is a String "0", not a number, because getInputOutputNumberMessages returns the message
   * count specification as text.
   */
  public static final String DEFAULT_INPUT_OUTPUT_NUMBER_MESSAGES = "0"; //$NON-NLS-1$
  public static final boolean DEFAULT_INPUT_OUTPUT_SYNCHRONIZE = false;

  public static final boolean DEFAULT_SYSTEM_LOGGING = false;

  /**
   * Both are longs, to match the getters and setters below. The defaults are 10 days and a count
   * of 10000.
   */
  public static final long DEFAULT_MIN_DAYS_IN_SYSTEM_LOG = 10;
  public static final long DEFAULT_MIN_COUNT_IN_SYSTEM_LOG = 10000;

  public static final boolean DEFAULT_MEMORY_USAGE_RESTRICTION = false;
  /**
   * Read through setMemoryUsage(int percentage), so 50 means fifty percent.
   */
  public static final int DEFAULT_MEMORY_USAGE = 50;
  /**
   * 30*60 evaluates to 1800.
   */
  public static final int DEFAULT_MEMORY_USAGE_TIMEOUT = 30*60;

  public static final String HEAD = "head"; //$NON-NLS-1$

  public String getProcessPackage();
  public void setProcessPackage(String processPackage);

  public WorkflowUID getUId();
  public void setUID(WorkflowUID uid);

  public WorkflowIdentifier getWorkflowIdentifier();
  public WorkflowIDService getIdService();

  /**
   * sets all data, which was generated during the build process to
   * its initial values
   * after a call to this method it's not necessary any more to initialize the system properties
   */
  public void clean();

  public void setType(String type);
  public String getType();
  public boolean isType(String type);
  /**
   * isType takes one type and isOfType takes any number. Calling isOfType with no arguments passes
   * an empty array.
   */
  public boolean isOfType(String... types);

  public boolean isProtected();
  public void setProtected(boolean bProtected);

  public void setVersion(String version);
  public String getVersion();
  public boolean isHeadVersion();
  public void setTag(String tag);
  public String getTag();
  public boolean isTagged();

  public String getResponsibleForDiagram();
  public void setResponsibleForDiagram(String responsibleForDiagram);

  public boolean runsParallel();
  public void setRunsParallel(boolean parallel);

  public String getPriority();
  public void setPriority(String priority);

  public boolean isTransientMode();
  public void setTransientMode(boolean transientMode);

  public boolean isSchemaCheckOfModuleMessagesActive();
  public void setSchemaCheckOfModuleMessages(boolean activate);

  public boolean isInputOutputLogging();
  public void setInputOutputLogging(boolean inputOutputLogging);

  public String getInputOutputNumberMessages();
  public void setInputOutputNumberMessages(String numberOfMessagesSpec);

  public boolean isInputOutputSynchronizedWithSystemLog();
  public void setInputOutputSynchronizedWithSystemLog(boolean synchronize);

  public boolean isSystemLogging();
  public void setSystemLogging(boolean systemLogging);

  public long getMinDaysInSystemLog();
  public void setMinDaysInSystemLog(long minDaysInSystemLog);
  public long getMinCountInSystemLog();
  public void setMinCountInSystemLog(long minCountInSystemLog);

  public boolean isMemoryUsageRestricted ();
  public void setMemoryUsageRestricted (boolean restricted);

  public int getMemoryUsage ();
  public void setMemoryUsage (int percentage);

  public int getMemoryUsageTimeout ();
  public void setMemoryUsageTimeout (int percentage);

  public String getCheckoutUser();
  public void setCheckoutUser(String checkoutUser);

  public String getCheckinComment();
  public void setCheckinComment(String checkinComment);

  public String getEmail();
  public void setEmail(String email);

  /**
   * sets whether email is disabled or not
   */
  public void setEmailDisabled(boolean emailDisabled);
  /**
   * @return if email triggering is disabled
   */
  public boolean isEmailDisabled();

  public void setThreadLimit(int limit);
  public int getThreadLimit();

  /**
   * sets this workflow to privileged. This will give access to all modules independent
   * of the activated ModuleExcecutionGuards
   */
  public void setPrivileged (boolean privileges);
  public boolean isPrivileged ();

  /**
   * @return whether this workflow has protected areas
   */
  public boolean isWithProtectedAreas();

  /**
   * @param withProtectedAreas whether this workflow has protected areas
   */
  public void setWithProtectedAreas(boolean withProtectedAreas);

  public Collection<I_WorkflowModule> getModules();
  /**
   * A call with no arguments binds to getModules() above, not to this varargs form, because Java
   * prefers the fixed-arity overload.
   */
  public Collection<I_WorkflowModule> getModules(I_WorkflowModuleSelector ... selector);

  public I_WorkflowModule createModule (String moduleId, String type);
  public void removeModule (I_WorkflowModule moduleToDel);
  public void removeModules ();
  public boolean containsModule(I_WorkflowModule module);
  public boolean containsModuleByNameAndTypes(String name, String [] moduleTypes);
  public boolean containsModuleByType(String type);
  public I_WorkflowModule getModuleById (String id);
  public I_WorkflowTransition getTransitionById(String id);
  /**
   * addTransition links any two draw objects under a given id. Error and standby transitions link
   * modules only and take no id. All three may throw VelnonexException.
   */
  public I_WorkflowTransition addTransition (String id, I_WorkflowDrawObject source, I_WorkflowDrawObject target) throws VelnonexException;
  public I_WorkflowTransition addErrorTransition (I_WorkflowModule source, I_WorkflowModule target) throws VelnonexException;
  public I_WorkflowTransition addStandbyTransition (I_WorkflowModule source, I_WorkflowModule target) throws VelnonexException;
  public List<I_WorkflowTransition> getTransitions(I_WorkflowModule source, I_WorkflowModule target);
  /**
   * getTransitions returns a List, so more than one transition can join the same source and
   * target. This method returns just the first of them.
   */
  public I_WorkflowTransition getFirstTransition(I_WorkflowModule source, I_WorkflowModule target);
  public void removeTransition (I_WorkflowTransition transition);
  public void removeTransitions (I_WorkflowModule module);
  public void removeTransitions ();
  public boolean containsTransition(I_WorkflowTransition transition);
  public Collection<I_WorkflowTransition> getTransitions();
  public I_WorkflowDrawObject getDrawObjectById (String id);

  /**
   * Debug start, watch and break points are all transitions, not modules.
   */
  public Collection< I_WorkflowTransition > getDebugStartPoints ();
  public Collection< I_WorkflowTransition > getDebugWatchPoints ();
  public Collection< I_WorkflowTransition > getDebugBreakPoints ();

  public void setDebugStartPoint (I_WorkflowTransition trans);
  public void removeDebugStartPoint (I_WorkflowTransition trans);
  public void removeDebugStartPoints ();

  public void setDebugWatchPoint (I_WorkflowTransition trans);
  public void removeDebugWatchPoint (I_WorkflowTransition trans);
  public void removeDebugWatchPoints ();

  public void setDebugBreakPoint (I_WorkflowTransition trans);
  public void removeDebugBreakPoint (I_WorkflowTransition trans);
  public void removeDebugBreakPoints ();

  public I_WorkflowGroup getGroup();
  public void setGroup(I_WorkflowGroup group);

  /**
   * Group names are not unique, since I_Workflows.getWorkflowGroupsByName returns a collection. A
   * name alone may therefore match several groups.
   */
  public void setGroupByName(String groupName);

  public boolean isNew ();
  public boolean isModified ();

  public String getStatus();
  /**
   * setStatus reports an outcome as a boolean, while setStatusForced reports none.
   */
  public boolean setStatus(String status);
  public void setStatusForced(String status);

  public List <String> getPortalProcessRoles();
  public void setPortalProcessRoles(List <String> portalProcessRoles);

  public List<TestCaseInfo> getTestCaseInfos();

  public boolean hasTestCaseInfos();

  /**
   * @return the schemas
   */
  public WorkflowSchemas getSchemas();

  /**
   * @param schemas the schemas to set
   */
  public void setSchemas(WorkflowSchemas schemas);

  /**
   * adds the given schema to the list of schemas
   * @param schema the schema to add
   */
  public void addSchema(WorkflowSchema schema);

  /**
   * @return the variableDefinitions
   */
  public WorkflowVariableDefinitions getVariableDefinitions();

  /**
   * @param variableDefinitions the variableDefinitions to set
   */
  public void setVariableDefinitions(WorkflowVariableDefinitions variableDefinitions);

  /**
   * adds all given variable definitions to the set
   * @param defs the definitions to put
   */
  public void putAllVariableDefinitions(WorkflowVariableDefinitions defs);

  /**
   * @return the partnerLinks
   */
  public WorkflowPartnerLinks getPartnerLinks();

  /**
   * @param key the key (id and name are possible)
   * @return the partner link or null
   */
  public WorkflowPartnerLink getPartnerLink(String key);

  /**
   * @param partnerLinks the partnerLinks to set
   */
  public void setPartnerLinks(WorkflowPartnerLinks partnerLinks);

  /**
   * adds the given partner link
   * @param pl the link to add
   */
  public void addPartnerLink(WorkflowPartnerLink pl);

  /**
   * @return the correlationSets
   */
  public CorrelationSets getCorrelationSets();

  /**
   * @param key the key to retrieve
   * @return the retrieved correlation set or null
   */
  public CorrelationSet getCorrelationSet(String key);

  /**
   * @param correlationSets the correlationSets to set
   */
  public void setCorrelationSets(CorrelationSets correlationSets);

  /**
   * adds the given correlation set
   * @param cs the set to add
   */
  public void addCorrelationSet(CorrelationSet cs);

  /**
   * @return the wsdls
   */
  public WorkflowWSDLs getWsdls();

  /**
   * @param wsdls the wsdls to set
   */
  public void setWsdls(WorkflowWSDLs wsdls);

  /**
   * @return the xPath
   */
  public String getXPathVersion();

  /**
   * @param val the XPath version to set
   */
  public void setXPathVersion(String val);

  /**
   * return whether new data assignments are in use
   */
  public boolean isNewDataAssignmentsInUse();

  /**
   * sets whether new data assignments are used (thus the old ones are not used)
   * @param newDataAssignmentsInUse whether new data assignments are in use
   */
  public void setNewDataAssignmentsInUse(boolean newDataAssignmentsInUse);

  /**
   * return whether the data shall be saved during transient processing
   */
  public boolean isTransientModeDataStorageFileSystem();

  /**
   * sets whether data shall be saved in file system automatically
   *
   * @param transientModeDataStorageFileSystem <code>true</code> to activate data storage
   */
  public void setTransientModeDataStorageFileSystem(boolean transientModeDataStorageFileSystem);

  /**
   * return whether start-actions shall be started within a transaction
   */
  public boolean isTransientModeDataStorageTransactionMode();

  /**
   * sets whether start-actions shall be started within a transaction
   *
   * @param transientModeDataStorageTransactionMode <code>true</code> to activate
   */
  public void setTransientModeDataStorageTransactionMode(boolean transientModeDataStorageTransactionMode);

  /**
   * return whether monitoring shall be activated during transient execution
   */
  public boolean isTransientModeMonitoringSystemLog();

  /**
   * sets whether monitoring shall be activated during transient execution
   *
   * @param transientModeMonitoringSystemLog <code>true</code> to activate
   */
  public void setTransientModeMonitoringSystemLog(boolean transientModeMonitoringSystemLog);

}
