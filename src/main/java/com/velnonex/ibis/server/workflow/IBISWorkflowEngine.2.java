package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.data.WorkflowModuleNameAndId;
import com.velnonex.ibis.server.utils.WorkflowFrameModulesContainer;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.variable.GlobalVariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Server-side cache of known modules, workflows and global variables. Module names are always
 * keyed in lower case, so lookups ignore case.
 */
public class IBISWorkflowEngine implements Serializable {

  /** the tracer */
  private static final IBISTracer Tracer = IBISTracer.getTracer(IBISWorkflowEngine.class);

  /** active modules */
  private final ActiveModules activeModules = new ActiveModules();

  /** active workflows */
  private final ActiveWorkflows activeWorkflows = new ActiveWorkflows();

  /** hashmap of known modules on server */
  private final Hashtable<String, GlobalModuleData> myModules = new Hashtable<String, GlobalModuleData>();


  /**
   * Guards entries in myModules; removeFromModuleTables with updateISEngines false skips any name
   * listed here.
   */
  private final Set<String> myModulesMain = new HashSet<String>();   // lower case names of modules added by the main server

  /** hashmap of known workflows on server */
  private final Hashtable<String, WorkflowData> myWorkflows = new Hashtable<String, WorkflowData>();

  /**
   * Lower-case names of modules whose plugin is "Workflow Connector"; kept in step with myModules
   * by the add and remove methods.
   */
  private final Set<String> myWorkflowConnectorModules = new HashSet<String>();
  /**
   * Lower-case names of modules whose plugin is "Report Data Collector"; maintained like the set
   * above.
   */
  private final Set<String> myReportDataCollectorModules = new HashSet<String>();

  /**
   * Maps a system user name to the module name that user belongs to.
   */
  private final SystemUserToModuleMap systemUserToModuleMap = new SystemUserToModuleMap();

  /** hashmap of global variables */
  private final Hashtable<String, GlobalVariableDefinition> myGlobalVariables = new Hashtable<String, GlobalVariableDefinition>();


  /**
   * Removes an existing module from the module tables
   *  
   * @param moduleName  the name of the module to remove
   * @param updateISEngines  flag is main server
   * */
  void removeFromModuleTables(String moduleName, boolean updateISEngines) {
    // Unknown names and null or unset names both end here with an error trace and no change.
    GlobalModuleData moduleData = getModuleData(moduleName);
    if (moduleData == null) {
      Tracer.error("removeFromModuleTables: moduleName " + moduleName + " does not exist in server");
      return;
    }
    String pluginName = moduleData.getPluginName();
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("removeFromModuleTables: moduleName=" + moduleName + ", pluginName=" + pluginName +
        ", updateISEngines=" + updateISEngines);
    }
    
    /* always use moduleNames in lower case to avoid case-sensitivity */
    String moduleNameLC = moduleName.toLowerCase();
    
    if (updateISEngines) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("removeFromModuleTables: remove '" + moduleNameLC + "' from myModules");
      }
      
      // main ==> remove module from ALL WF engines
      myModules.remove(moduleNameLC);
      if (Tracer.isDebugEnabled()) { 
        Tracer.debug("removeFromModuleTables: remove module in myModulesMain");
      }
      myModulesMain.remove(moduleNameLC);
    }
    else {
      // Only a main-server call may drop a module the main server registered; other engines remove
      // only modules they added themselves, so a main registration outlives their removals.
      if (! myModulesMain.contains(moduleNameLC)) {
        if (Tracer.isDebugEnabled()) { 
          Tracer.debug("removeFromModuleTables: not in myModulesMain - remove module '" + moduleNameLC + "' from myModules");
        }
         myModules.remove(moduleNameLC);
      }
    }

    // The plugin sets are cleared whichever server calls, even when the myModules entry is kept
    // above.
    if (pluginName.equalsIgnoreCase("Workflow Connector")) {
      myWorkflowConnectorModules.remove(moduleNameLC);
    }
    else if (pluginName.equalsIgnoreCase("Report Data Collector")) {
      myReportDataCollectorModules.remove(moduleNameLC);
    }
  }

  /**
   * Adds a new module to the module tables
   *  
   * @param moduleData  the ModulData object
   * @param updateISEngines  flag is main server
   * */
  void addToModuleTables(GlobalModuleData moduleData, boolean updateISEngines) {

    // A null module is traced and ignored; nothing is added.
    if (moduleData == null) {
      Tracer.error("addToModuleTables: moduleName/moduleData == null ... return\n\n");
      return;
    }
    
    // The lower-case name is the key used by every table, matching the lowering in getModuleData.
    String moduleNameLC = moduleData.getModuleNameObject().getNameLowerCase();
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("addToModuleTables: moduleNameLC=" + moduleNameLC + ", pluginName=" 
                   + moduleData.getPluginName() + ", updateISEngines=" + updateISEngines);
    }

    if (updateISEngines) {
      if (Tracer.isDebugEnabled()) { 
        Tracer.debug("addToModuleTables: update myModules and myModulesMain for moduleName=" + moduleNameLC);
        }
        // The main server always overwrites, and records the name so later non-main removals leave
        // the entry in place.
        myModules.put(moduleNameLC, moduleData);
        myModulesMain.add(moduleNameLC);      
    }
    else {
      // check if module already in myModules
      if (myModules.get(moduleNameLC) == null) {
        if (Tracer.isDebugEnabled()) { 
          Tracer.debug("addToModuleTables: put module '" + moduleNameLC + "' in myModules"); 
        }
      myModules.put(moduleNameLC, moduleData);        
      }
    }

    // put workflow connector/report data collector module in separate set
    if (moduleData.getPluginName().equalsIgnoreCase("Workflow Connector")) {
      myWorkflowConnectorModules.add(moduleNameLC);
    }
    else if (moduleData.getPluginName().equalsIgnoreCase("Report Data Collector")) {
      myReportDataCollectorModules.add(moduleNameLC);
    }
  }



  public Map<String, WorkflowModuleData> getWebApplicationLogins() {
    // system user name --> module data
    Map<String, WorkflowModuleData> userList = new HashMap<String, WorkflowModuleData> ();

    for (String userName : systemUserToModuleMap.getSystemUsers()) {

      // Only a Web Application Connector module found in a technical workflow counts; other
      // plugins or unknown names are skipped.
      String moduleName = systemUserToModuleMap.getModuleForSystemUser(userName);
      WorkflowModuleData moduleData = getModuleFromWorkflow(moduleName);

      if (moduleData != null
          && moduleData.getPluginName().equalsIgnoreCase("Web Application Connector")) {

        if (Tracer.isDebugEnabled()) {
          Tracer.debug("getWebApplicationLogins: moduleName=" + moduleName + ", moduleUserName=" + moduleData.getUser());
        }

        // test if active
        IBISPropertyHandler ph = null;
        // A failed property lookup is treated like an inactive module: ph stays null and the user
        // is left out.
        try {
          ph = IBISController.getInstance().getPropertyHandlerForModule(moduleData.getModuleName(), null, null);
        }
        catch (VelnonexException ex) {
          if (Tracer.isDebugEnabled()) { Tracer.debug("getWebApplicationLogins: exception ignored ... ", ex); }
        }

        // A module counts as active only if it has a non-empty property set.
        if (ph != null && !ph.isEmpty()) {
          userList.put(userName, moduleData);
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("getWebApplicationLogins: active WebApplication connector found, moduleName=" + moduleName);
          }
        }

      }
      else {
        if (Tracer.isDebugEnabled()) { Tracer.debug("getWebApplicationLogins: moduleData not found"); }
      }
    }

    return userList;
  }


  /**
   * Get the complete information for a workflow module of an existing workflow
   * in the server engines
   * 
   * @param workflowName the technical name of the workflow
   * @param moduleName the name of the module
   * @param moduleId   the unique moduleId of the module
   * @param workflowSystemProperties IBISPropertyHandler with different tag name and IBIS Id Name (can also be null)
   *  
   * @return WorkflowModulData object or null if no such module exists in given workflow 
   * */
  public WorkflowModuleData getCompleteModuleDataForWorkflowFromCacheForTag(String workflowName, 
                                                                            String moduleName, 
                                                                            String moduleId, 
                                                                            IBISPropertyHandler workflowSystemProperties) {
  	WorkflowData workflowData = null;
  	
  	if (workflowSystemProperties != null) {
  	  String tagName = workflowSystemProperties.getProperty("ISTagName");
  	  if (Tracer.isDebugEnabled()) {
  	    Tracer.debug("getCompleteModuleDataForWorkflowFromCacheForTag: tagName=" + tagName);
  	  }
  	  // A tag name that is null or empty falls back to the head workflow, as does a tag name for
  	  // which no workflow is found.
  	  if (tagName != null && !tagName.equals("")) {
  	    workflowData = getWorkflowDataForTag(workflowName, tagName);
  	  }
  	}
  	
  	// Reached when no properties were given, no tag was set, or the tagged workflow was not found.
  	if (workflowData == null) {
  	  workflowData= getWorkflowData(workflowName);
  	}
  	
  	return getCompleteModuleDataForWorkflowWithFirstModuleFallback(workflowData, moduleName, moduleId);
  }


  public WorkflowModuleData getCompleteModuleDataForWorkflowFromCache(String workflowName, String moduleName, String moduleId) {
    WorkflowData workflowData = getWorkflowData(workflowName);
    return getCompleteModuleDataForWorkflowWithFirstModuleFallback(workflowData, moduleName, moduleId);
  }

  /** 
   * fallback to first module for a given module name, or returns null.
   * <ul>
   * <li> <strong> you should use getCompleteModuleDataForWorkflow instead!</strong></li>
   * <li> if moduleId is not set, the first matching module name will be returned.</li>
   * <li> a module id in parentheses after the module name is cut off.</li>
   * </ul>
   * @param workflowData the workflow to search
   * @param moduleNameOrModuleNameAndID the module name, optionally followed by "(" and the id
   * @param moduleId the module id (may be unset)
   * @return the module data or null
   */
  @Deprecated
  public static WorkflowModuleData getCompleteModuleDataForWorkflowWithFirstModuleFallback(
      WorkflowData workflowData, String moduleNameOrModuleNameAndID, String moduleId) {

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getCompleteModuleDataForWorkflowWithFirstModuleFallback(workflowData... moduleName=" + moduleNameOrModuleNameAndID + ", moduleId=" + moduleId + ")");
    }
    if (workflowData == null)
    {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("getCompleteModuleDataForWorkflowWithFirstModuleFallback: workflowData == null");
      }
      return null;
    }
    String moduleName;
    // Everything from the first "(" on is dropped, e.g. "Mapper(12)" becomes "Mapper".
    int moduleIdIndex = moduleNameOrModuleNameAndID.indexOf("(");
    if (moduleIdIndex != -1) {
      moduleName = moduleNameOrModuleNameAndID.substring(0, moduleIdIndex);
    }
    else {
      moduleName = moduleNameOrModuleNameAndID;
    }
    // Without an id the first module whose name matches is returned, whatever its id.
    if (StringUtil.isNotSet(moduleId)) {
      return getFirstMatchingModule(workflowData, moduleName);
    }
    return getCompleteModuleDataForWorkflow(workflowData, moduleName, moduleId);
  }

  public static WorkflowModuleData getCompleteModuleDataForWorkflow(WorkflowData workflowData, WorkflowModuleNameAndId workflowModuleNameAndId) {
    return getCompleteModuleDataForWorkflow(workflowData, workflowModuleNameAndId.getModuleName(), workflowModuleNameAndId.getModuleIdString());
  }

  /** 
   * get a WorkflowModuleData object for a given WorkflowData object, a name and a module id.
   * throws an IllegalArgumentException when id is not set.
   * If the workflow contains it as a frame it is returned, else null.
   * @param workflowData the workflow to search
   * @param moduleName the module name
   * @param moduleId the module id
   * @return the module data or null
   */
  public static WorkflowModuleData getCompleteModuleDataForWorkflow(WorkflowData workflowData, String moduleName, String moduleId)
  {
    // Callers without an id must use getCompleteModuleDataForWorkflowWithFirstModuleFallback
    // instead.
    if(StringUtil.isNotSet(moduleId))
    {
      throw new IllegalArgumentException("getCompleteModuleDataForWorkflow: moduleId not set");
    }
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getCompleteModuleDataForWorkflow: workflowName=" + workflowData.getWorkflowName());
    }
    for (WorkflowModuleData moduleData : workflowData.getModuleList()) {
      if (moduleData.getModuleName().equalsIgnoreCase(moduleName)) {
        // Names compare case-insensitively but ids must match exactly, so several modules sharing
        // a name are scanned until the id fits.
        if (moduleData.getModuleId().equals(moduleId)) {
          // Modul wurde gefunden
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("getCompleteModuleDataForWorkflow: moduleData found for moduleName=" + moduleData.getModuleName());
          }
          return moduleData;
        }
        else {
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("getCompleteModuleDataForWorkflow: ModuleName found, ID does not match; checking next module (if available)...");
          }
        }
      }
    }
    // Loop begin and end frames are not in the module list, so ids not found there are tried as
    // frame ids.
    WorkflowModuleData frameModuleData = getModuleDataForWorkflowFrame(workflowData,moduleId);
    if (frameModuleData != null)
    {
      return frameModuleData;
    }
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getCompleteModuleDataForWorkflow: module not found ... return null");
    }
    return null;

  }

  public static WorkflowModuleData getModuleDataForWorkflowFrame(WorkflowData workflowData, String moduleId) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getModuleDataForWorkflowFrame: workflow '" + workflowData.getWorkflowName() + "', moduleId '" + moduleId + "'");
    }
    // Frame analysis is only done for workflows that have frames and when an id is given; the
    // container is rebuilt on every call.
    if (workflowData.getFramesSize() > 0 && moduleId != null)
    {
      WorkflowFrameModulesContainer container = new WorkflowFrameModulesContainer();
      IBISWorkflowEngineHelper.analyzeLoopModuleList(container, workflowData);
      if (container.isLoopInputModule(moduleId))
      {
        String moduleType = container.getModuleTypeOfLoopInputModule(moduleId);
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("getModuleDataForWorkflowFrame: loop input frame found for moduleId=" + moduleId + ", pluginName=" + moduleType);
        }
        return WorkflowModuleData.createModuleDataForFrame(moduleType, moduleId,  WorkflowModuleData.FrameBeginOrEndSuffix.BEGIN);
      }
      else if (container.isLoopOutputModule(moduleId))
      {
        // End frames always get the fixed type "endLoop", while begin frames take the type
        // recorded for their loop input module.
        String moduleType = "endLoop";
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("getModuleDataForWorkflowFrame: loop output frame found for moduleId=" + moduleId + ", pluginName=" + moduleType);
        }
        return WorkflowModuleData.createModuleDataForFrame(moduleType, moduleId, WorkflowModuleData.FrameBeginOrEndSuffix.END);
      }
    }
    return null;
  }

  /**
   * Get all technical workflows that contain this module name
   * 
   * @param moduleName  the name of the module to search
   * @return Vector of workflowData objects (may have 0 to n elements)
   *  */
  public Vector<WorkflowData> getAllTechnicalWorkflowsForModule(String moduleName) {

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getAllTechnicalWorkflowsForModule(moduleName=" + moduleName + ")");
    }

    // Each workflow is added at most once, even if it holds the module several times.
    Vector<WorkflowData> returnVector = new Vector<WorkflowData>();

    for (WorkflowData workflowData : myWorkflows.values()) {
      WorkflowModuleData wfModuleData = getFirstMatchingModuleFromTechnicalWorkflow(workflowData, moduleName);
      if (wfModuleData != null) {
        returnVector.add(workflowData);
      }
    }

    if(Tracer.isDebugEnabled()){
      Tracer.debug("Module found in " + returnVector.size() + " workflow(s)");
    }

    return returnVector;
  }

  public WorkflowModuleData getModuleFromWorkflow(String moduleName) {
    Pair<WorkflowModuleData, WorkflowData> moduleAndWorkflow
    = getModuleAndWorkflowFromWorkflow(moduleName);
    // Null when the module is in no technical workflow.
    return moduleAndWorkflow != null ? moduleAndWorkflow.getLeft() : null;
  }

  public Pair<WorkflowModuleData, WorkflowData> getModuleAndWorkflowFromWorkflow(String moduleName) {

    Tracer.debugf("getModuleAndWorkflowFromWorkflow ---> moduleName = %s", moduleName);

    // Returns the first technical workflow found in Hashtable order, which is unspecified; if a
    // module name occurs in several workflows, which one is returned is not defined.
    for (WorkflowData workflowData : myWorkflows.values()) {
      WorkflowModuleData wfModuleData = getFirstMatchingModuleFromTechnicalWorkflow(workflowData, moduleName);
      if (wfModuleData != null) {
        return new ImmutablePair<WorkflowModuleData, WorkflowData>(wfModuleData, workflowData);
      }
    }

    Tracer.debugf("getModuleAndWorkflowFromWorkflow: module '%s' not found in workflows", moduleName);
    return null;
  }

  public WorkflowModuleData getModuleFromActiveWorkflow(String moduleName) {
    Pair<WorkflowModuleData, WorkflowData> moduleAndWorkflow
    = getModuleAndWorkflowFromActiveWorkflow(moduleName);
    // Null when the module is in no active technical workflow.
    return moduleAndWorkflow != null ? moduleAndWorkflow.getLeft() : null;
  }

  public Pair<WorkflowModuleData, WorkflowData> getModuleAndWorkflowFromActiveWorkflow(String moduleName) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getModuleAndWorkflowFromActiveWorkflow ---> moduleName = " + moduleName);
    }

    for (WorkflowData workflowData : activeWorkflows.getActiveWorkflows().values()) {
      WorkflowModuleData wfModuleData = getFirstMatchingModuleFromTechnicalWorkflow(workflowData, moduleName);
      if (wfModuleData != null) {
        return new ImmutablePair<WorkflowModuleData, WorkflowData>(wfModuleData, workflowData);
      }
    }


    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getModuleAndWorkflowFromActiveWorkflow: module '" + moduleName + "' not found in workflows");
    }
    return null;
  }

  private static WorkflowModuleData getFirstMatchingModuleFromTechnicalWorkflow(WorkflowData workflowData, String moduleName) {
    if (workflowData == null) { return null; }
    String workflowType = workflowData.getWorkflowType();
    // Only workflows of type "technical" (any case) are searched; all other types give null.
    if (! workflowType.equalsIgnoreCase("technical")) { return null; }
    return getFirstMatchingModule(workflowData, moduleName);
  }


  public static WorkflowModuleData getFirstMatchingModule(WorkflowData workflowData, String moduleName) {
    if (workflowData == null) { return null; }
    for (WorkflowModuleData wfModuleData : workflowData.getModuleList()) {
      if (wfModuleData.getModuleName().equalsIgnoreCase(moduleName)) {
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("getFirstMatchingModule: return module " + wfModuleData.getModuleName() + " (found in workflow " + workflowData.getWorkflowName() + ")");
        }
        // Sets the workflow name on the cached module object itself, so every later holder of that
        // object sees the last workflow it was matched in.
        wfModuleData.setWorkflowName(workflowData.getWorkflowName());
        return wfModuleData;
      }
    }
    return null;
  }

 

  /**
   * Checks if a given pluginName  has a module in the Server
   * 
   * @param pluginName the pluginName to check
   *  
   * @return name of the module if module for given plugin exists, NULL if not
   * */
  public String checkIfModuleForPluginExists(String pluginName) {
    GlobalModuleData tmpModuleData;
    for (String moduleName : myModules.keySet()) {
      tmpModuleData = getModuleData(moduleName);
      // Unlike the other plugin checks, the plugin name is compared case-sensitively here, and the
      // first hit in unspecified key order wins.
      if (tmpModuleData != null && tmpModuleData.getPluginName().equals(pluginName)) {
        return tmpModuleData.getModuleName();
      }
    }
    return null;
  }


  GlobalModuleData getModuleDataForUId(String moduleUId) {
    GlobalModuleData tmpModuleData;
    for (String moduleName : myModules.keySet()) {
      tmpModuleData = getModuleData(moduleName);
      if (moduleUId.equalsIgnoreCase(tmpModuleData.getModuleUId())){
        return tmpModuleData;
      }
    }
    return null;
  }

  /**
   * Get complete module definition data for a given module name
   * 
   * @param moduleName the name of the module
   * 
   * @return GlobalModuleData object
   *  */
  public GlobalModuleData getModuleData(String moduleName) {
    // A null or unset name returns null instead of failing on toLowerCase.
    if (StringUtil.isNotSet(moduleName)) {
      return null; // module name not set
    }
    return myModules.get(moduleName.toLowerCase());
  }


  public GlobalModuleData getActiveModuleData(String moduleName) {
    return activeModules.getActiveModuleData(moduleName);
  }


  public GlobalModuleData getActiveOrHeadModuleData(String moduleName) {
    // The active version of a module is preferred; the head entry from myModules is used only when
    // there is none.
    GlobalModuleData activeModuleData = activeModules.getActiveModuleData(moduleName);
    if (activeModuleData != null) {
      return activeModuleData;
    }
    return getModuleData(moduleName);
  }

  
  /**
   * Get workflows for user(group) and workflow type
   * 
   * @param userOrUserGroupName the user/usergroup name
   * @param type the workflow type
   * 
   * @return a vector of workflowData objects or an empty vector if no workflows found
   * */
  public Vector<WorkflowData> getWorkflowsForWorkflowType(String userOrUserGroupName, String type) {

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getWorkflowsForWorkflowType(userOrUserGroupName=" + userOrUserGroupName +", type=" + type + ")");
    }
    Collection<WorkflowData> workflowList = myWorkflows.values();
    Vector<WorkflowData> returnVector = new Vector<WorkflowData>();
    for (WorkflowData wData : workflowList) {
      // User and type both compare case-insensitively; no match gives an empty vector, never null.
      if (
          wData != null &&
          wData.getUser().equalsIgnoreCase(userOrUserGroupName) &&
          wData.getWorkflowType().equalsIgnoreCase(type)
      ) {
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("getWorkflowsForWorkflowType: found wfName=" + wData.getWorkflowName());
        }
        returnVector.add(wData);
      }
    }
    return returnVector;
  }

  public List<GlobalVariableDefinition> getGlobalVariableData(WorkflowData workflowData) {
    GlobalVariableDefinition globalVariableDefinition = null;
    List<GlobalVariableDefinition> globalVariableDefinitionList = new ArrayList<GlobalVariableDefinition>();
    List<VariableDefinition> workflowVariablesList = workflowData.getVariableDefinitions().getVariableDefinitionsList();
    for (VariableDefinition varDef : workflowVariablesList) {
      if (varDef.isGlobalVariable()) {
        globalVariableDefinition = null;
        String globalVariableName = varDef.getName();
        // A definition without a name is read as a GlobalVariableDefinition and its name taken
        // from there.
        if (globalVariableName == null) {
          globalVariableName = ((GlobalVariableDefinition)varDef).getGlobalVariableName().getName();
        }
        if (StringUtil.isSet(globalVariableName)) {
          // A global variable already known to the server is returned from the cache instead of
          // being rebuilt from the workflow.
          globalVariableDefinition = myGlobalVariables.get(globalVariableName.toLowerCase());
        }
        // Not cached: a definition is built from the workflow variable, which is read as a
        // WorkflowVariableDefinition.
        if (globalVariableDefinition == null) {
          globalVariableDefinition = new GlobalVariableDefinition(new GlobalVariableName(globalVariableName), varDef.getVariableType(), varDef.getComment());
          globalVariableDefinition.setGlobalVariable(true);
          globalVariableDefinition.setHasFixedValue(varDef.isFixedValue());
          globalVariableDefinition.setDefaultValue(((WorkflowVariableDefinition)varDef).getDefaultValue());
          globalVariableDefinition.setRestrictedByWFG(((WorkflowVariableDefinition)varDef).isRestrictedByWFG());
          // With no group set on the variable, the group of the workflow is used.
          if (StringUtil.isNotSet(((WorkflowVariableDefinition)varDef).getWorkFlowGroupName())) {
            globalVariableDefinition.setWorkFlowGroupName(workflowData.getWorkflowGroupName());
          }
          else {
            globalVariableDefinition.setWorkFlowGroupName(((WorkflowVariableDefinition)varDef).getWorkFlowGroupName());
          }
          globalVariableDefinition.setName(globalVariableName);
          globalVariableDefinition.setAttribute(WorkflowVariableDefinition.GlobalVariableAttribute.getInstance());
          // The setter takes one name per call, so each module name is passed in turn.
          for (String moduleName : ((WorkflowVariableDefinition)varDef).getUsedInModulesNames()) {
            globalVariableDefinition.setUsedInModulesNames(moduleName);
          }
        }
        // One entry is added per global variable, cached or newly built, in the workflow's order.
        globalVariableDefinitionList.add(globalVariableDefinition);
      }
    }
    return globalVariableDefinitionList;
  }

  /**
   * Get GlobalVariableDefinitin from the cache
   *
   * @param globalVariableName the name of the global variable to search
   *
   * @return a globalVariableDefinition or an null if global variable not found
   * */
  public GlobalVariableDefinition getGlobalVariableData(String globalVariableName) {
    if (StringUtil.isNotSet(globalVariableName)) {
      return null;
    }
    return myGlobalVariables.get(globalVariableName);
  }

  /**
   * Appends to the caller's list and returns nothing; which workflows are added is decided by
   * addWorkflowsForGroup.
   */
  public void addWorkflowsForWFGroupAndTypeToGivenList(String workflowGroupName, String userOrUserGroupName, 
                                                       String diagramType, List<WorkflowData> workflowsForGroup) {

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("addWorkflowsForWFGroupAndTypeToGivenList(workflowGroupName=" + workflowGroupName +
                   ", userOrUserGroupName=" + userOrUserGroupName + ", diagramType=" + diagramType + ")");
    }
    Collection<WorkflowData> workflowList = myWorkflows.values();
    //add workflows

    for (WorkflowData wfData : workflowList) {
      if (wfData != null) {
        addWorkflowsForGroup(workflowGroupName, userOrUserGroupName, diagramType, workflowsForGroup, wfData);
      }
    }
  }
}
