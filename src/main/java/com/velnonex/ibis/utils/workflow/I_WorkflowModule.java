package com.velnonex.ibis.utils.workflow;

import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.assignments.I_Assignments;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Module types are plain strings. Several constant names differ from their stored values, so match
 * types only through these constants, never through strings spelled from the names.
 */
public interface I_WorkflowModule extends I_WorkflowDrawObject {
  public static final String TYPE_CD_CLASS = "cdClass"; //$NON-NLS-1$
  public static final String TYPE_SD_PARTNER = "sdPartner"; //$NON-NLS-1$
  public static final String TYPE_SD_INUBITIS = "sdVelnonexIS"; //$NON-NLS-1$
  public static final String TYPE_SD_INUBITRC = "sdVelnonexRC"; //$NON-NLS-1$
  public static final String TYPE_SD_EXTSYSTEM = "sdExtSystem"; //$NON-NLS-1$
  public static final String TYPE_SD_COMMUNICATIONCLOUD = "sdCommunicationCloud"; //$NON-NLS-1$
  public static final String TYPE_SD_FIREWALL = "sdFirewall"; //$NON-NLS-1$
  public static final String TYPE_SD_USERTASK = "sdUserTask"; //$NON-NLS-1$
  public static final String TYPE_SD_VISUALRULESSUITE = "sdVisualRulesSuite"; //$NON-NLS-1$
  public static final String TYPE_ORG_UNIT = "orgUnit"; //$NON-NLS-1$
  public static final String TYPE_ORG_ROLE = "orgRole"; //$NON-NLS-1$
  public static final String TYPE_ORG_CHIEF_ROLE = "orgChiefRole"; //$NON-NLS-1$
  public static final String TYPE_ORG_PERSON = "orgPerson"; //$NON-NLS-1$
  public static final String TYPE_ORG_SUBSTITUTE_PERSON = "orgSubstitutePerson"; //$NON-NLS-1$
  /**
   * Has the same value, "technical", as I_Workflow.TYPE_TECHNICAL. The string alone does not tell
   * whether a workflow type or a module type is meant.
   */
  public static final String TYPE_TECHNICAL = "technical"; //$NON-NLS-1$
  /**
   * The stored value is "Label", not "Frame".
   */
  public static final String TYPE_FRAME = "Label"; //$NON-NLS-1$
  public static final String TYPE_COMMENT = "Comment"; //$NON-NLS-1$
  public static final String TYPE_REPOSITORY_IMAGE = "RepositoryImage"; //$NON-NLS-1$
  public static final String TYPE_IMAGE = "Image"; //$NON-NLS-1$
  public static final String TYPE_TEXT = "Text"; //$NON-NLS-1$
  public static final String TYPE_EL_PROCESS = "Process"; //$NON-NLS-1$
  public static final String TYPE_EL_SCOPE = "Scope"; //$NON-NLS-1$
  /**
   * The stored value is "SwitchLoop", unlike the other TYPE_EL_ names, which are spelled the same
   * as their values.
   */
  public static final String TYPE_EL_SWITCH = "SwitchLoop"; //$NON-NLS-1$
  public static final String TYPE_EL_WHILE = "WhileLoop"; //$NON-NLS-1$
  public static final String TYPE_EL_REPEATUNTIL = "RepeatUntilLoop"; //$NON-NLS-1$
  public static final String TYPE_EL_FOREACH = "ForEachLoop"; //$NON-NLS-1$
  public static final String TYPE_EL_IF = "If"; //$NON-NLS-1$
  public static final String TYPE_EL_FLOW = "Flow"; //$NON-NLS-1$
  public static final String TYPE_EL_PICK = "Pick"; //$NON-NLS-1$
  /**
   * Unlike the other TYPE_EL_ values, this one starts with a lower-case letter, so matches must
   * use this exact spelling.
   */
  public static final String TYPE_EL_ENDLOOP = "endLoop"; //$NON-NLS-1$
  public static final String TYPE_TECHNICAL_ERROR = "technicalError"; //$NON-NLS-1$
  public static final String TYPE_TECHNICAL_STANDBY = "technicalStandBy"; //$NON-NLS-1$
  public static final String TYPE_PARTNER_MANAGEMENT = "PartnerManagement"; //$NON-NLS-1$
  public static final String TYPE_TRANSACTION_SCOPE = "TransactionScope"; //$NON-NLS-1$

  public static final String TYPE_BPD_START_EVENT = "StartEvent"; //$NON-NLS-1$
  public static final String TYPE_BPD_INTERMEDIATE_EVENT = "IntermediateEvent"; //$NON-NLS-1$
  /**
   * The stored value is "StopEvent", not "EndEvent".
   */
  public static final String TYPE_BPD_END_EVENT = "StopEvent"; //$NON-NLS-1$
  public static final String TYPE_BPD_CALL_ACTIVITY = "CallActivity"; //$NON-NLS-1$
  public static final String TYPE_BPD_TASK = "Task"; //$NON-NLS-1$
  public static final String TYPE_BPD_SUB_PROCESS = "SubProcess"; //$NON-NLS-1$
  public static final String TYPE_BPD_GATEWAY = "Gateway"; //$NON-NLS-1$
  public static final String TYPE_BPD_DATA_OBJECT = "DataObject"; //$NON-NLS-1$
  public static final String TYPE_BPD_DATA_STORE = "DataStore"; //$NON-NLS-1$
  public static final String TYPE_BPD_DATA_INPUT = "DataInput"; //$NON-NLS-1$
  public static final String TYPE_BPD_DATA_OUTPUT = "DataOutput"; //$NON-NLS-1$
  public static final String TYPE_BPD_MESSAGE = "Message"; //$NON-NLS-1$
  public static final String TYPE_BPD_GROUP = "Group"; //$NON-NLS-1$
  public static final String TYPE_BPD_TEXT_ANNOTATION = "TextAnnotation"; //$NON-NLS-1$
  public static final String TYPE_BPD_POOL_HORIZONTAL = "PoolHorizontal"; //$NON-NLS-1$
  public static final String TYPE_BPD_POOL_VERTICAL = "PoolVertical"; //$NON-NLS-1$
  public static final String TYPE_BPD_POOL_BLACKBOX = "PoolBlackBox"; //$NON-NLS-1$
  public static final String TYPE_BPD_POOL_LANE = "PoolLane"; //$NON-NLS-1$
  public static final String TYPE_BPD_COMMUNICATION = "Communication"; //$NON-NLS-1$
  public static final String TYPE_BPD_SUB_CONVERSATION = "SubConversation"; //$NON-NLS-1$
  public static final String TYPE_BPD_CALL_CONVERSATION = "CallConversation"; //$NON-NLS-1$
  public static final String TYPE_BPD_CHOREOGRAPHY_TASK = "ChoreographyTask"; //$NON-NLS-1$
  public static final String TYPE_BPD_CHOREOGRAPHY_SUB_PROCESS = "ChoreographySubProcess"; //$NON-NLS-1$
  public static final String TYPE_BPD_CALL_CHOREOGRAPHY_ACTIVITY = "CallChoreographyActivity"; //$NON-NLS-1$


  public static final String TYPE_PROCESSMAP_PROCESS = "ProcessMapProcess"; //$NON-NLS-1$
  public static final String TYPE_PROCESSMAP_PROCESS_GROUP = "ProcessMapProcessGroup"; //$NON-NLS-1$
  public static final String TYPE_PROCESSMAP_PROCESS_USER = "ProcessMapProcessUser"; //$NON-NLS-1$
  public static final String TYPE_PROCESSMAP_ROUND_RECTANGLE = "ProcessMapRoundRectangle"; //$NON-NLS-1$
  public static final String TYPE_PROCESSMAP_ARROW_DOWN = "ProcessMapArrowDown"; //$NON-NLS-1$
  public static final String TYPE_PROCESSMAP_ARROW_UP = "ProcessMapArrowUp"; //$NON-NLS-1$

  /**
   * sets all data, which was generated during the build process to
   * its initial values
   * after a call to this method it's not necessary any more to initialize the system properties
   */
  public void clean();

  public String getType();
  public void setType(String type);
  public boolean isType(String type);
  /**
   * Takes any number of types. Calling it with no arguments passes an empty array.
   */
  public boolean isOfType(String... type);

  /**
   * connects this module with an endLoop-Module
   * @param endLoopModul
   */
  public void setEndLoop(I_WorkflowModule endLoopModul);

  /**
   * returns the 'endloop'-Module, which is connected with this module
   * @return
   */
  public I_WorkflowModule getEndLoop();

  public String getMetaInfo();
  public void setMetaInfo(String info);

  public void setVersion(String version);
  public String getVersion();
  public boolean isHeadVersion();
  public void setTag(String tag);
  public String getTag();
  public boolean isTagged();

  public I_Workflow getWorkflow();
  public void setWorkflow(I_Workflow workflow);

  /**
   * Returns modules, while getOutTransitions returns the transitions that lead out.
   */
  public Collection<I_WorkflowModule> getOutgoingModules();

  public I_WorkflowLink addWorkflowLink(String id) throws VelnonexException;
  public Collection<I_WorkflowLink> getWorkflowLinks();
  public void removeWorkflowLink(I_WorkflowLink link);
  public boolean hasWorkflowLinks();

  /**
   * A module holds a single standby transition and a single error transition, each with one setter
   * and one getter.
   */
  public void setStandByTransition(I_WorkflowTransition transition);
  public I_WorkflowTransition getStandByTransition();

  public void setErrorTransition(I_WorkflowTransition transition);
  public I_WorkflowTransition getErrorTransition();

  public boolean hasSystemPropertiesMapping ();
  /**
   * Mappings are keyed by keyName, the same key used by putSystemPropertyMapping and
   * getSystemPropertyMapping.
   */
  public Map<String, I_WorkflowSystemPropertyMapping> getSystemPropertiesMapping ();
  public void putSystemPropertyMapping (String keyName, I_WorkflowSystemPropertyMapping mapping);
  public void putAllSystemPropertyMapping (Map<String, I_WorkflowSystemPropertyMapping> mappings);
  public I_WorkflowSystemPropertyMapping getSystemPropertyMapping (String keyName);
  public void clearSystemPropertiesMapping ();

  public boolean hasDataAssignments();
  public I_Assignments getDataAssignments();
  public void setDataAssignments(I_Assignments dataAssignments);
  public void clearDataAssignments();

  /**
   * all variable names used either as source, break- or destination within the module will be returned
   * @return
   */
  public Set<String> getUsedVariableNames ();

  /**
   * all variable names used as source within the module will be returned
   * @return
   */
  public Set<String> getReadVariableNames ();

  /**
   * all variable names used as destination within the module will be returned
   * @return
   */
  public Set<String> getWrittenVariableNames ();



  public Set<String> getUsedVarNamesInModuleProperties ();


  /**
   * In the given module, every occurrence of oldVariableName will be renamed to newVariableName.
   */
  public void renameVariable (String oldVariableName, String newVariableName);

  public boolean deleteWFCInpVariable (String value);


  /**
   * The parent is typed as I_WorkflowDrawObject, so it may be either a module or a transition.
   */
  public void setParent (I_WorkflowDrawObject workflowDrawObject);
  public I_WorkflowDrawObject getParent();

  public String getPluginName ();

  /**
	 * @return the set of all used variable names that are declared in the module properties of server modules.
	 */
	public Set <String> getUsedVarNamesInServerModuleProperties();




}
