/*
 * Models one workflow as a graph of modules and transitions kept in maps by id, plus debug point
 * sets, group membership and many run settings that fall back to defaults when left unset. Modules
 * and transitions are built through the workflow: it registers each with its own
 * WorkflowIDService, sets itself as their workflow and, for modules and ordinary transitions,
 * stores them by id. Removal runs the other way and also detaches each transition from its
 * endpoints. Schemas, variable definitions, partner links, correlation sets and WSDLs are created
 * on first access, and the WSDL container is built from the schemas' XSD locator. Group membership
 * is kept on both sides through setGroup.
 */
package com.velnonex.ibis.utils.workflow;

import com.velnonex.ibis.configuration.workflowtool.WorkflowIdentifier;
import com.velnonex.ibis.configuration.workflowtool.unittest.TestCaseInfo;
import com.velnonex.ibis.utils.DeepCopy;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.correlation.CorrelationSet;
import com.velnonex.ibis.utils.workflow.correlation.CorrelationSets;
import com.velnonex.ibis.utils.workflow.partnerlink.WorkflowPartnerLink;
import com.velnonex.ibis.utils.workflow.partnerlink.WorkflowPartnerLinks;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchema;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchemas;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchemasFactory;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDLs;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDLsImpl;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class DefaultWorkflow extends DefaultWorkflowObject implements I_Workflow, Comparable<DefaultWorkflow>{

  private static final long serialVersionUID = 1L;

  private static final IBISTracer Tracer = IBISTracer.getTracer(DefaultWorkflow.class);


  /**
   * Created once per workflow in the constructor; every module and transition created here is
   * registered with it, and the remove methods unregister them again.
   */
  private final WorkflowIDService myIdService; // the id generator



  /**
   * One shared listener instance, attached to every module that createModule builds.
   */
  private final PropertyChangeListener myIDPropertyChangeListener = new MyIDPropertyChangeListener();


  /**
   * Hash sets, so adding the same transition twice has no effect; setDebugStartPoint keeps this
   * set at no more than one entry.
   */
  private final Collection<I_WorkflowTransition> myStartPoints = new HashSet<I_WorkflowTransition>(); // a collection with all start points
  private final Collection<I_WorkflowTransition> myWatchPoints = new HashSet<I_WorkflowTransition>(); // a collection with all watch points
  private final Collection<I_WorkflowTransition> myBreakPoints = new HashSet<I_WorkflowTransition>();  // a collection with all breakpoints
  /**
   * Kept in step with the group's own workflow list by setGroup.
   */
  private I_WorkflowGroup myGroup = null; // holds the group in which the workflow is
    // holds the modules of the Workflow

  private final Map<String, I_WorkflowModule> myModules = new HashMap<String, I_WorkflowModule>();
    // holds the transitions of the Workflow
  private final Map<String, I_WorkflowTransition> myTransitions = new HashMap<String, I_WorkflowTransition>();

    // the status of the Workflow, e.g. null, 'modified', 'new'
  private String status;

  private String responsibleForDiagram;
  private boolean myRunsParallel = false;
  /**
   * setPriority restores this default whenever it is given an unset value.
   */
  private String myPriority = "normal";

  private boolean myTransientMode = false;
	private boolean myTransientModeDataStorageFileSystem = true;
	private boolean myTransientModeDataStorageTransactionMode = false;
	private boolean myTransientModeMonitoringSystemLog = false;

  private boolean mySchemaCheckOfModuleMessagesActive = false;
  private boolean myInputOutputLogging = false;
  /**
   * Held as text; setInputOutputNumberMessages stores "0" when it is given an unset value.
   */
  private String myInputOutputNumberMessages = "0";
  private boolean myInputOutputSynchronizedWithSystemLog = false;

  // default: no logging
  private boolean mySystemLogging = false;
  private long myMinDaysInSystemLog = 10L;
  private long myMinCountInSystemLog = 10000L;

  private String myCheckoutUser = "";
  /**
   * setType restores this default for unset input, so the field never becomes null through the
   * setter.
   */
  private String myType = "technical";
  private boolean isProtected;
  /**
   * setVersion restores "head" for unset input, which makes isHeadVersion true again.
   */
  private String myVersion = "head";
  /**
   * Stays null rather than empty when no tag is set, so isTagged and getWorkflowIdentifier can
   * tell tagged from untagged.
   */
  private String myTag;
	private String myCheckinComment = "";
	private String myEmail = "";
  private boolean myEmailDisabled = false;
  /**
   * setThreadLimit stores any value at or below zero as 0.
   */
  private int myThreadLimit = 0;

  private boolean privileged;
  private boolean isWithProtectedAreas;

  private List<String> portalProcessRoles;
  private List<TestCaseInfo> testCases;

  private String processPackage;
  private WorkflowSchemas schemas;
  private WorkflowVariableDefinitions variables;
  private WorkflowWSDLs wsdls;
  private WorkflowPartnerLinks partnerLinks;
  private CorrelationSets correlationSets;

  private boolean newDataAssignmentsInUse = true;
	private boolean memoryUsageRestricted = false;
	private int memoryUsage = 50;
  private int memoryUsageTimeout = 1800;
  private String xPathVersion = "1.0";

  /**
   * Set by clone when the deep copy fails with a message that names OutOfMemoryError; nothing here
   * resets it.
   */
  private boolean outOfMemoryError;

public DefaultWorkflow(String id)
  {
    // Delegates with no workflow UID.
    this(null, id);
  }

public DefaultWorkflow(WorkflowUID workflowUID, String id)
  {
    // The id is passed to the superclass as the name, which is why getId and setId read and write
    // the name.
    super(workflowUID, id);
    myIdService = new WorkflowIDService();
  }

  @Override
  public String getId() {
    return getName();
  }

  @Override
  public void setId(String id) {
    setName(id);
  }

  @Override
  public String getProcessPackage() {
  	return processPackage;
  }

  @Override
  public void setProcessPackage(String processPackage) {
  	this.processPackage = processPackage;
  }

  @Override
  public WorkflowIdentifier getWorkflowIdentifier() {
  	// Pairs the name with the tag, and the tag is null for an untagged workflow.
  	return new WorkflowIdentifier(getName(), getTag());
  }

  @Override
  public WorkflowIDService getIdService() {
    return myIdService;
  }

  @Override
  public final void clean() {
    // Transitions are removed first, so the transition scan inside each removeModule call finds
    // nothing left. The debug sets are then emptied because they can still hold transitions that
    // were just removed.
    removeTransitions();
    removeModules();
    removeDebugBreakPoints();
    removeDebugStartPoints();
    removeDebugWatchPoints();
  }

  @Override
  public String getType() {
    return myType;
  }

  @Override
  public void setType(String type) {
    // Unset input falls back to "technical", so isType and isOfType always compare against a
    // non-null value.
    myType = StringUtil.isNotSet(type) ? "technical" : type;
  }

  @Override
  public boolean isType(String type) {
    // Exact, case-sensitive match, unlike containsModuleByType, which ignores case.
    return myType.equals(type);
  }

  @Override
  public boolean isOfType(String... types) {
    return StringUtil.isOneOf(myType, types);
  }

  @Override
  public boolean isProtected() {
  	return isProtected;
  }

  @Override
  public void setProtected(boolean isProtected) {
  	this.isProtected = isProtected;
  }

  @Override
  public void setVersion(String version) {
    myVersion = StringUtil.isNotSet(version) ? "head" : version;
  }

  @Override
  public String getVersion() {
    return myVersion;
  }

  @Override
  public boolean isHeadVersion() {
    // setVersion never stores an unset value, so in practice this holds only when the version is
    // "head".
    return StringUtil.isNotSet(myVersion) || "head".equals(myVersion);
  }

  @Override
  public void setTag(String tag) {
    // The field gets null for an unset tag. getSchemas() creates the schema container if none
    // exists yet, and that container receives the tag exactly as passed.
    myTag = StringUtil.isNotSet(tag) ? null : tag;
    getSchemas().setTagName(tag);
  }

  @Override
  public String getTag() {
    return myTag;
  }

	@Override
	public boolean isTagged()	{
  	return StringUtil.isSet(myTag);
  }

  @Override
  public String getResponsibleForDiagram()
  {
    return responsibleForDiagram;
  }

  @Override
  public void setResponsibleForDiagram(String responsible)
  {
    this.responsibleForDiagram = responsible;
  }

  @Override
  public boolean runsParallel() {
    return myRunsParallel;
  }

  @Override
  public void setRunsParallel(boolean runsParallel) {
    this.myRunsParallel = runsParallel;
  }

  @Override
  public String getPriority() {
    return myPriority;
  }

  @Override
  public void setPriority(String priority) {
    myPriority = StringUtil.isNotSet(priority) ? "normal" : priority;
  }

	@Override
	public boolean isTransientMode() {
    return myTransientMode;
	}

  @Override
	public void setTransientMode(boolean transientMode) {
    myTransientMode = transientMode;
	}

	@Override
  public boolean isSchemaCheckOfModuleMessagesActive() {
    return mySchemaCheckOfModuleMessagesActive;
  }

  @Override
  public void setSchemaCheckOfModuleMessages(boolean active) {
    this.mySchemaCheckOfModuleMessagesActive = active;
  }

  @Override
  public boolean isInputOutputLogging() {
    return myInputOutputLogging;
  }

  @Override
  public void setInputOutputLogging(boolean inputOutputLogging) {
    myInputOutputLogging = inputOutputLogging;
  }

  @Override
  public String getInputOutputNumberMessages() {
    return myInputOutputNumberMessages;
  }

  @Override
  public void setInputOutputNumberMessages(String inputOutputNumberMessages) {
    // Example: null or an unset string is stored as "0", while "25" is stored unchanged.
    myInputOutputNumberMessages = StringUtil.isSet(inputOutputNumberMessages) ? inputOutputNumberMessages : "0";
  }

  @Override
  public boolean isInputOutputSynchronizedWithSystemLog() {
    return myInputOutputSynchronizedWithSystemLog;
  }

  @Override
  public void setInputOutputSynchronizedWithSystemLog(boolean val) {
    myInputOutputSynchronizedWithSystemLog = val;
  }

  @Override
  public boolean isSystemLogging() {
    return mySystemLogging;
  }

  @Override
  public void setSystemLogging(boolean enabled) {
    mySystemLogging = enabled;
  }

  @Override
  public long getMinDaysInSystemLog() {
    return myMinDaysInSystemLog;
  }

  @Override
  public void setMinDaysInSystemLog(long value) {
    myMinDaysInSystemLog = value;
  }

  @Override
  public long getMinCountInSystemLog() {
    return myMinCountInSystemLog;
  }

  @Override
  public void setMinCountInSystemLog(long value) {
    myMinCountInSystemLog = value;
  }

  @Override
  public boolean isMemoryUsageRestricted() {
    return memoryUsageRestricted;
  }

  @Override
  public void setMemoryUsageRestricted(boolean memoryUsageRestricted) {
    this.memoryUsageRestricted = memoryUsageRestricted;
  }

  @Override
  public int getMemoryUsage() {
    return memoryUsage;
  }

  @Override
  public void setMemoryUsage(int memoryUsage) {
    this.memoryUsage = memoryUsage;
  }

  @Override
  public int getMemoryUsageTimeout() {
  	return memoryUsageTimeout;
  }

  @Override
  public void setMemoryUsageTimeout(int memoryUsageTimeout) {
  	this.memoryUsageTimeout = memoryUsageTimeout;
  }

	@Override
	public String getCheckoutUser()
	{
		return myCheckoutUser;
	}

  @Override
	public void setCheckoutUser(String user)
	{
		myCheckoutUser = user;
	}

  @Override
	public String getCheckinComment()
	{
		return myCheckinComment;
	}

  @Override
	public final void setCheckinComment(String comment)
	{
		// A null comment is stored as an empty string, so getCheckinComment never returns null
		// after this setter.
		if (comment == null) {
			myCheckinComment = "";
		} else {
			myCheckinComment = comment;
		}
	}

	@Override
	public String getEmail()
	{
		return myEmail;
	}

  @Override
	public void setEmail(String email)
	{
		// A null address is stored as an empty string, just as setCheckinComment does with a null
		// comment.
		if (email == null) {
			myEmail = "";
		} else {
			myEmail = email;
		}
	}

  @Override
  public boolean isEmailDisabled() {
    return myEmailDisabled;
  }

  @Override
  public void setEmailDisabled(boolean disabled) {
    myEmailDisabled = disabled;
  }

  @Override
  public int getThreadLimit() {
    return myThreadLimit;
  }

  @Override
  public void setThreadLimit(int limit) {
    // Example: -5 and 0 both become 0, and 8 stays 8.
    myThreadLimit = limit <= 0 ? 0 : limit;
  }

  @Override
  public boolean isPrivileged() {
  	return privileged;
  }

  @Override
  public void setPrivileged(boolean privileged) {
  	this.privileged = privileged;
  }

  @Override
  public boolean isWithProtectedAreas() {
  	return isWithProtectedAreas;
  }

  @Override
  public void setWithProtectedAreas(boolean protectedAreas) {
  	this.isWithProtectedAreas = protectedAreas;
  }

  /**
   * Returns the map's live values view. Removing through it drops the entry from the map but skips
   * removeModule, so the module stays registered with the id service and its transitions stay
   * attached.
   */
  @SuppressWarnings("unchecked")
  @Override
  public Collection<I_WorkflowModule> getModules() {
    // return the modifiable values collection of the map
    return myModules.values();
  }

  @Override
  public Collection<I_WorkflowModule> getModules(I_WorkflowModuleSelector... workflowModuleSelectors) {
    // With no selectors the live view is returned; otherwise the result is a separate list.
    if (workflowModuleSelectors == null || workflowModuleSelectors.length == 0) {
      return myModules.values();
    }
    // Built lazily, so when no module matches the shared immutable empty list is returned. A
    // module must pass every selector: the first refusal stops its checks.
    Collection<I_WorkflowModule> acceptedModules = null;
    for (I_WorkflowModule module : myModules.values()) {
      boolean accepted = true;
      for (I_WorkflowModuleSelector selector : workflowModuleSelectors) {
        if (!selector.accepts(module)) {
          accepted = false;
          break;
        }
      }
      if (accepted) {
        if (acceptedModules == null) {
          acceptedModules = new ArrayList<I_WorkflowModule>();
        }
        acceptedModules.add(module);
      }
    }
    return acceptedModules != null ? acceptedModules : Collections.<I_WorkflowModule>emptyList();
  }

  @Override
  public I_WorkflowModule createModule(String moduleId, String moduleType) {
    I_WorkflowModule wfm;
    // Exception for pools and lanes (which share the same module class)
    if (StringUtil.isOneOf(moduleType, PoolOrLaneWorkflowModule.POSSIBLE_TYPES)) {
      wfm = new PoolOrLaneWorkflowModule(moduleId, moduleType);
    } else if (StringUtil.isOneOf(moduleType, "Scope", "ForEachLoop")) {
      wfm = new ScopeWorkflowModule(moduleId, moduleType);
    } else {
      wfm = new DefaultWorkflowModule(moduleId, moduleType);
    }
    // The module is registered and linked to this workflow before it is stored under whatever
    // getId() returns at that point.
    myIdService.registerObject(wfm);
    wfm.setWorkflow(this);
    myModules.put(wfm.getId(), wfm);
    wfm.addPropertyChangeListener(myIDPropertyChangeListener);
    return wfm;
  }

  @Override
  public void removeModule(I_WorkflowModule workflowModule)
  {
    // Any exception is traced at debug level and swallowed, so a failure partway through leaves
    // the later steps undone and the caller is not told.
    try {
      // remove the module and all outgoing and incoming transitions
      myModules.remove(workflowModule.getId());
      // Transitions that touch the module are removed while the module is still intact, before the
      // module cleans itself.
      removeTransitions(workflowModule);
      workflowModule.clean();
      myIdService.unregisterObject(workflowModule);
    } catch (Exception ex) {
      Tracer.debug(ex);
    }
  }

  @Override
  public void removeModules() {
    // Works on an array snapshot because removeModule takes entries out of the map during the
    // loop. It walks the snapshot from the end.
    Object[] wfmods = myModules.values().toArray();
    int x = wfmods.length;
    I_WorkflowModule workflowModule;
    while (x-- > 0) {
      workflowModule = (I_WorkflowModule) wfmods[x];
      removeModule(workflowModule);
    }
  }

	@Override
	public boolean containsModule(I_WorkflowModule workflowModule)
	{
    if (workflowModule == null) {
      return false;
    }
    // A linear scan over the map's values that uses the module's equals, not an id lookup.
    return myModules.containsValue(workflowModule);
  }

  @Override
  public boolean containsModuleByNameAndTypes(String moduleName, String[] modulesTypes) {
    I_WorkflowModule workflowModule;
    // An unset name never matches. Names are compared ignoring case, and a null or empty type list
    // accepts any type. Example: "Order" matches a module named "ORDER" of type "Task" when the
    // types are {"Task","Scope"} or empty.
    if (StringUtil.isSet(moduleName)) {
      Object[] wfmods = myModules.values().toArray();
      int x = wfmods.length;
      while (x-- > 0) {
        workflowModule = (I_WorkflowModule) wfmods[x];
        // first check name
        if (moduleName.equalsIgnoreCase(workflowModule.getName())) {
          if (modulesTypes == null || modulesTypes.length == 0) {
            return true;
          } else {
            if (StringUtil.isOneOf(workflowModule.getType(), modulesTypes)) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  @Override
  public boolean containsModuleByType(String moduleType) {
    I_WorkflowModule workflowModule;
    // An unset type returns false. Otherwise the first module whose type matches, ignoring case,
    // returns true.
    if (StringUtil.isSet(moduleType)) {
      Object[] wfmods = myModules.values().toArray();
      int x = wfmods.length;
      while (x-- > 0) {
        workflowModule = (I_WorkflowModule) wfmods[x];
        if (moduleType.equalsIgnoreCase(workflowModule.getType())) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public I_WorkflowModule getModuleById(String moduleId) {
    // A null id gives null without touching the map.
    if (moduleId != null) {
      return myModules.get(moduleId);
    }
    return null;
  }

  @Override
  public I_WorkflowTransition getTransitionById(String transitionId) {
    if (transitionId != null) {
      return myTransitions.get(transitionId);
    }
    return null;
  }

  @Override
  public I_WorkflowDrawObject getDrawObjectById(String objectId) {
    I_WorkflowDrawObject resultDrawObject = null;
    // Modules are searched first, so if a module and a transition share an id, the module is
    // returned.
    resultDrawObject = getModuleById(objectId);
    if (resultDrawObject == null) {
      resultDrawObject = getTransitionById(objectId);
    }
    return resultDrawObject;
  }

  @Override
  public I_WorkflowTransition addTransition(String id, I_WorkflowDrawObject source, I_WorkflowDrawObject target) throws VelnonexException {
    I_WorkflowTransition trans;
    // Returns null only when both endpoints are null; missing endpoints throw from
    // createTransition before anything is linked.
    trans = createTransition(id, source, target);
    if (trans == null) {
      Tracer.debug("trans==null, ignore addTransition");
      return null;
    }
    if (source != null) {
      source.addTransition(trans);
    }
    // For a self-loop, where source and target are the same object, the transition is added to
    // that object only once.
    if ((target != null) && (source != target)) {
      target.addTransition(trans);
    }
    // Stored under the id read after registration with the id service.
    myTransitions.put(trans.getId(), trans);
    return trans;
  }

  @Override
  public I_WorkflowTransition addErrorTransition(I_WorkflowModule source, I_WorkflowModule target) throws VelnonexException {
    I_WorkflowTransition trans = null;
    // The source must not be null, since it is dereferenced at once. Any existing error transition
    // is removed before the replacement is built.
    trans = source.getErrorTransition();
    if (trans != null) {
      removeTransition(trans);
    }
    // The id comes from the service's separate error/standby sequence. The new transition is not
    // put into the transitions map or added to its endpoints here; it is only attached to the
    // source as its error transition.
    trans = createTransition(getIdService().getNextIdForErrorOrStandbyTransition(), source, target);
    if (trans != null) {
      source.setErrorTransition(trans);
    }
    return trans;
  }

  @Override
  public I_WorkflowTransition addStandbyTransition(I_WorkflowModule source, I_WorkflowModule target) throws VelnonexException {
    I_WorkflowTransition trans = null;
    // Same steps as addErrorTransition, but for the source's standby transition slot.
    trans = source.getStandByTransition();
    if (trans != null) {
      removeTransition(trans);
    }
    trans = createTransition(getIdService().getNextIdForErrorOrStandbyTransition(), source, target);
    if (trans != null) {
      source.setStandByTransition(trans);
    }
    return trans;
  }

  protected I_WorkflowTransition createTransition(String id, I_WorkflowDrawObject source, I_WorkflowDrawObject target) throws VelnonexException {
    I_WorkflowTransition trans;
    // Nothing is created when both endpoints are null.
    if ((target == null) && (source == null)) {
      return null;
    }
    // An endpoint that is a module or a transition must already belong to this workflow, otherwise
    // VelnonexException is thrown. Endpoints of other kinds are not checked.
    if (source != null) {
      if (source instanceof I_WorkflowModule) {
        if (!containsModule((I_WorkflowModule) source)) {
          throw new VelnonexException("IErrorIncludingMessage",
                  "Source draw object for the connection does not exist in that Workflow");
        }
      } else if (source instanceof I_WorkflowTransition) {
        if (!containsTransition((I_WorkflowTransition) source)) {
          throw new VelnonexException("IErrorIncludingMessage",
                  "Source draw object for the connection does not exist in that Workflow");
        }
      }
    }
    if (target != null) {
      if (target instanceof I_WorkflowModule) {
        if (!containsModule((I_WorkflowModule) target)) {
          throw new VelnonexException("IErrorIncludingMessage",
                  "Target draw object for the connection does not exist in that Workflow");
        }
      } else if (target instanceof I_WorkflowTransition) {
        if (!containsTransition((I_WorkflowTransition) target)) {
          throw new VelnonexException("IErrorIncludingMessage",
                  "Target draw object for the connection does not exist in that Workflow");
        }
      }
    }
    // Registered and linked to this workflow but not stored; callers such as addTransition decide
    // where it is kept.
    trans = new DefaultWorkflowTransition(id, source, target);
    myIdService.registerObject(trans);
    trans.setWorkflow(this);
    return trans;
  }

  @Override
  public void removeTransition(I_WorkflowTransition trans)
  {
    try {
      // Dropping the transition from the map, detaching it from each endpoint and unregistering it
      // all happen in one try block; an exception is traced at debug level and the remaining steps
      // are skipped.
      myTransitions.remove(trans.getId());
      if (trans.getSource() != null) {
        trans.getSource().removeTransition(trans);
      }
      if (trans.getTarget() != null) {
        trans.getTarget().removeTransition(trans);
      }
      myIdService.unregisterObject(trans);
    } catch (Exception ex) {
      Tracer.debug(ex);
    }
  }

  @Override
  public void removeTransitions(I_WorkflowModule module) {
    I_WorkflowTransition wft;
    // Array snapshot because removeTransition changes the map during the loop. A transition is
    // removed when either endpoint equals the module.
    Object[] wfts = myTransitions.values().toArray();
    int wfti = wfts.length;
    while (wfti-- > 0) {
      wft = (I_WorkflowTransition) wfts[wfti];
      if (((wft.getSource() != null) && wft.getSource().equals(module))
              || ((wft.getTarget() != null) && wft.getTarget().equals(module))) {
        removeTransition(wft);
      }
    }
  }

  @Override
  public void removeTransitions() {
    // Same snapshot pattern; every transition goes through removeTransition so endpoints and id
    // registration are cleaned up too.
    Object[] wfts = myTransitions.values().toArray();
    int wfti = wfts.length;
    while (wfti-- > 0) {
      removeTransition((I_WorkflowTransition) wfts[wfti]);
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public Collection<I_WorkflowTransition> getTransitions() {
    // return the modifiable values collection of the map
    return myTransitions.values();
  }

	@Override
	public boolean containsTransition(I_WorkflowTransition trans)
	{
    if (trans == null) {
      return false;
    }
    return myTransitions.containsValue(trans);
  }

	@Override
	public List<I_WorkflowTransition> getTransitions(I_WorkflowModule source, I_WorkflowModule target)
	{
    // A null source or target is replaced by one fresh placeholder module, and transition
    // endpoints that are null are compared through that same placeholder.
    List<I_WorkflowTransition> col = new ArrayList<I_WorkflowTransition>();
    I_WorkflowModule emptyObj = new DefaultWorkflowModule(null, null);
    I_WorkflowTransition trans;
    Object[] wfts;
    I_WorkflowTransition curr;
    int wfti;
    I_WorkflowDrawObject src;
    I_WorkflowDrawObject tgt;

    if (source == null) {
      source = emptyObj;
    }
    if (target == null) {
      target = emptyObj;
    }
    // If the source's error transition, and after that its standby transition, leads to the
    // target, that single transition is returned at once without scanning the map. These
    // transitions are assumed to have a non-null target.
    trans = source.getErrorTransition();
    if (trans != null) {
      if (trans.getTarget().equals(target)) {
        col.add(trans);
        return col;
      }
    }
    trans = source.getStandByTransition();
    if (trans != null) {
      if (trans.getTarget().equals(target)) {
        col.add(trans);
        return col;
      }
    }
    // The scan collects every ordinary transition whose source and target both match.
    wfts = myTransitions.values().toArray();
    wfti = wfts.length;
    while (wfti-- > 0) {
      curr = (I_WorkflowTransition) wfts[wfti];
      src = (curr.getSource() == null) ? emptyObj : curr.getSource();
      tgt = (curr.getTarget() == null) ? emptyObj : curr.getTarget();
      if ((src.equals(source)) && (tgt.equals(target))) {
        col.add(curr);
      }
    }
    return col;
  }

	@Override
	public I_WorkflowTransition getFirstTransition(I_WorkflowModule source, I_WorkflowModule target) {
		List<I_WorkflowTransition> transitions = getTransitions(source, target);
		// Order follows a reversed snapshot of a HashMap, so when several transitions match, which
		// one comes first does not follow insertion order.
		if (transitions != null && !transitions.isEmpty()) {
			return transitions.get(0);
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Collection<I_WorkflowTransition> getDebugStartPoints()
	{
		// Live set: changes made through it bypass the null checks in the setter methods.
		return myStartPoints;
	}

  @SuppressWarnings("unchecked")
  @Override
  public Collection<I_WorkflowTransition> getDebugWatchPoints()
  {
     return myWatchPoints;
  }

  @SuppressWarnings("unchecked")
  @Override
  public Collection<I_WorkflowTransition> getDebugBreakPoints()
  {
     return myBreakPoints;
  }

  @Override
  public void removeDebugBreakPoints()
  {
    myBreakPoints.clear();
  }

  @Override
  public void removeDebugStartPoints()
  {
    myStartPoints.clear();
  }

  @Override
  public void removeDebugWatchPoints()
  {
    myWatchPoints.clear();
  }

  @Override
  public void setDebugStartPoint(I_WorkflowTransition trans)
  {
    if (trans != null)
    {
       // At most one start point exists: a transition not already present replaces the current
       // one. Example: with start point A, setting B leaves only B.
       if (!myStartPoints.contains(trans))
         {
          myStartPoints.clear();
          myStartPoints.add(trans);
       }
    }
  }

  @Override
  public void removeDebugStartPoint(I_WorkflowTransition trans)
  {
    if (trans == null)
    {
      return;
    }
    // The single start point is cleared only if it is the given transition; any other argument
    // changes nothing.
    if (myStartPoints.contains(trans))
    {
      myStartPoints.clear();
    }
  }

  @Override
  public void setDebugWatchPoint(I_WorkflowTransition trans)
  {
    if (trans != null)
    {
      // Watch points, unlike start points, accumulate without limit.
      if (!myWatchPoints.contains(trans))
      {
         myWatchPoints.add(trans);
      }
    }
  }

  @Override
  public void removeDebugWatchPoint(I_WorkflowTransition trans)
  {
    if (trans == null)
    {
      return;
    }
    myWatchPoints.remove(trans);
  }

  @Override
  public void setDebugBreakPoint(I_WorkflowTransition trans)
  {
    if (trans != null)
    {
      // Break points accumulate the same way watch points do.
      if (!myBreakPoints.contains(trans))
      {
         myBreakPoints.add(trans);
      }
    }
  }

  @Override
  public void removeDebugBreakPoint(I_WorkflowTransition trans)
  {
    if (trans == null)
    {
      return;
    }
    myBreakPoints.remove(trans);
  }

  @Override
  public I_WorkflowGroup getGroup()
  {
    return myGroup;
  }

  @Override
  public void setGroup(I_WorkflowGroup group)
  {
     // if something got removed, remove this workflow from the old group
     if (group == null && myGroup != null)
     {
        // Only a null argument detaches this workflow from its current group.
        myGroup.removeWorkflow(this);
     }

     myGroup = group;

     // if something got added, add this workflow to the new group
     if (myGroup != null && !myGroup.getWorkflows().contains(this))
     {
        myGroup.addWorkflow(this);
     }
  }

  /**
   * sets the group of the workflow by group name, creating a new workflow group unless the current group
   * already has the passed name
   */
  @Override
  public void setGroupByName(String groupName)
  {
    // When the current group already has this name nothing changes. Otherwise a new group is
    // created with the workflow's type, even if a group of that name exists elsewhere.
    if (myGroup != null && groupName != null)
    {
      if (myGroup.getName().equals(groupName))
      {
       	return;
      }
    }
    I_WorkflowGroup newGroup = new DefaultWorkflowGroup(groupName, getType());
    setGroup(newGroup);
  }

  @Override
  public boolean isNew() {
    return "new".equals(status);
  }

  @Override
  public boolean isModified() {
    return "modified".equals(status);
  }

  @Override
  public String getStatus() {
    return status;
  }

  @Override
  public boolean setStatus(String status) {
    if (StringUtil.isSet(status)) {
      // a NEW workflow must not be changed to MODIFIED a MODIFIED workflow not back to NEW
      if ((isNew() && "modified".equals(status)) || (isModified() && "new".equals(status))) {
        return false;
      }
      this.status = status;
    } else {
      this.status = null;
    }
    return true;
  }

  @Override
  public void setStatusForced(String status) {
    // Bypasses the new/modified rule, and unlike setStatus it stores an empty string as it is.
    this.status = status;
  }

  @Override
  public List<String> getPortalProcessRoles() {
  	return portalProcessRoles;
  }

  @Override
  public void setPortalProcessRoles(List<String> portalProcessRoles) {
  	this.portalProcessRoles = portalProcessRoles;
  }

  @Override
  public List<TestCaseInfo> getTestCaseInfos() {
  	// Created on first access, so the returned list is never null and callers can add to it
  	// directly.
  	if (testCases == null) {
  		testCases = new ArrayList<TestCaseInfo>();
  	}
  	return testCases;
  }

  @Override
  public boolean hasTestCaseInfos() {
    // Checks without creating the list, so calling it never allocates one.
    return testCases != null && !testCases.isEmpty();
  }

  @Override
  public WorkflowSchemas getSchemas() {
  	if (schemas == null) {
  		// Created through the factory on first use, which means setTag and getWsdls also create
  		// schemas as a side effect.
  		schemas = WorkflowSchemasFactory.newInstance();
  	}
		return schemas;
  }

  @Override
  public void setSchemas(WorkflowSchemas schemas) {
  	this.schemas = schemas;
  	// The argument must not be null, because it is dereferenced at once. The current tag is copied
  	// onto the new container.
  	this.schemas.setTagName(getTag());
  }

  @Override
  public void addSchema(WorkflowSchema schemaDoc) {
  	getSchemas().add(schemaDoc);
  }

  @Override
  public WorkflowVariableDefinitions getVariableDefinitions() {
  	if (variables == null) {
  		variables = new WorkflowVariableDefinitions();
  	}
  	return variables;
  }

  @Override
  public void setVariableDefinitions(WorkflowVariableDefinitions variables) {
  	this.variables = variables;
  }

  @Override
  public void putAllVariableDefinitions(WorkflowVariableDefinitions varDefinitions) {
  	// Merges into the existing definitions, creating them first if none exist.
  	getVariableDefinitions().putAll(varDefinitions);
  }

	@Override
	public WorkflowPartnerLinks getPartnerLinks() {
	  	if (partnerLinks == null) {
	  		partnerLinks = new WorkflowPartnerLinks();
	  	}
		return partnerLinks;
	  }

	@Override
	public WorkflowPartnerLink getPartnerLink(String name) {
	  	// Creates the partner link container as a side effect if none exists.
	  	return getPartnerLinks().getPartnerLink(name);
	}

	@Override
	public void setPartnerLinks(WorkflowPartnerLinks partnerLinks) {
	  this.partnerLinks = partnerLinks;
	}

	@Override
	public void addPartnerLink(WorkflowPartnerLink partnerLink) {
		if (partnerLinks == null) {
			partnerLinks = new WorkflowPartnerLinks();
		}
		partnerLinks.addPartnerLink(partnerLink);
	}

	@Override
	public CorrelationSets getCorrelationSets() {
	  	if (correlationSets == null) {
	  		correlationSets = new CorrelationSets();
	  	}
		return correlationSets;
	}

	@Override
	public CorrelationSet getCorrelationSet(String name) {
	  	// Unlike getCorrelationSets, this returns null without creating the container.
	  	if (correlationSets == null) {
	  		return null;
	  	}
	  	return correlationSets.getCorrelationSet(name);
	}

	@Override
	public void setCorrelationSets(CorrelationSets correlationSets) {
	  this.correlationSets = correlationSets;
	}

	@Override
	public void addCorrelationSet(CorrelationSet correlationSet) {
		if (correlationSets == null) {
			correlationSets = new CorrelationSets();
		}
		correlationSets.addCorrelationSet(correlationSet);
	}

	@Override
	public WorkflowWSDLs getWsdls() {
		if (wsdls == null) {
			// Built from the schemas' XSD locator, creating schemas if needed. A later setSchemas
			// call does not rebuild an existing WSDL container.
			wsdls = new WorkflowWSDLsImpl(getSchemas().getXsdLocator());
		}
		return wsdls;
	}

  @Override
	public void setWsdls(WorkflowWSDLs wsdls) {
		this.wsdls = wsdls;
	}

	@Override
	public String getXPathVersion() {
		return xPathVersion;
	}

  @Override
	public void setXPathVersion(String xPathVersion) {
		this.xPathVersion = xPathVersion;
	}

  @Override
  public boolean isNewDataAssignmentsInUse() {
    return newDataAssignmentsInUse;
  }

  @Override
  public void setNewDataAssignmentsInUse(boolean isInUse) {
    newDataAssignmentsInUse = isInUse;
  }

  @Override
  public boolean isTransientModeDataStorageFileSystem() {
	return myTransientModeDataStorageFileSystem;
  }

  @Override
  public boolean isTransientModeDataStorageTransactionMode() {
	return myTransientModeDataStorageTransactionMode;
  }

  @Override
  public boolean isTransientModeMonitoringSystemLog() {
	return myTransientModeMonitoringSystemLog;
  }

  @Override
  public void setTransientModeDataStorageFileSystem(boolean fileSystem) {
	myTransientModeDataStorageFileSystem = fileSystem;
  }

  @Override
  public void setTransientModeDataStorageTransactionMode(boolean transactionMode) {
	myTransientModeDataStorageTransactionMode = transactionMode;
  }

  @Override
  public void setTransientModeMonitoringSystemLog(boolean activateMonitoring) {
	myTransientModeMonitoringSystemLog = activateMonitoring;
  }

  @Override
  public String toString()
  {
    return getName();
  }

  @Override
  public Object clone()
  {
    try {
      // On failure, null is returned instead of throwing. If the exception message mentions
      // OutOfMemoryError, the flag is set on this workflow, not on any copy.
      return DeepCopy.copy(this);
    } catch (Exception ex) {
      if (ex.getMessage().contains("OutOfMemoryError")) {
        setOutOfMemoryError(true);
      }
      Tracer.log(ex);
      return null;
    }
  }

  @Override
  public int compareTo(DefaultWorkflow o)
  {
    // Orders by group name and then workflow name, joined into one key and compared ignoring case.
    // Both workflows need a group, since getGroup() is dereferenced.
    String source = this.getGroup().getName() + "@@@" + this.getName();
    String target = o.getGroup().getName() + "@@@" + o.getName();
    return source.compareToIgnoreCase(target);
  }

  public boolean isOutOfMemoryError() {
    return outOfMemoryError;
  }

  public void setOutOfMemoryError(boolean outOfMemoryError) {
    this.outOfMemoryError = outOfMemoryError;
  }

  /**
   * A static nested class holds no reference to the enclosing workflow, and Serializable lets it
   * be serialized together with the modules it is attached to.
   */
  private static final class MyIDPropertyChangeListener implements PropertyChangeListener, Serializable
  {
    @Override
    public final void propertyChange(PropertyChangeEvent evt)
    {
      if (evt.getSource() instanceof DefaultWorkflowModule) {
      }
    }
  }

}
