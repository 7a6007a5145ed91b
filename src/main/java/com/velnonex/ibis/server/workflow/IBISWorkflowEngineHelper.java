/*
 * Turns parsed workflow and module XML into engine-side data, and writes workflows back out as
 * XML. analyzeLoopModuleList sorts each frame element of a workflow into the registries of a
 * WorkflowFrameModulesContainer. It reads child elements with the static get* helpers and
 * classifies frames by moduleType with the is* predicates. readModuleStructure parses module
 * elements and runs processModuleDataAfterParsing on each; that step asks the owning engine for
 * property handlers, system connections and cached modules. It then feeds every module's message
 * types into two vectors of distinct values, which keep growing across calls.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISPluginEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowGroupData;
import com.velnonex.ibis.server.data.WorkflowsAndGroupsContainer;
import com.velnonex.ibis.server.rules.OrganigramRuleMigration;
import com.velnonex.ibis.server.utils.IBISModuleXMLReader;
import com.velnonex.ibis.server.utils.IBISWorkflowXMLWriter;
import com.velnonex.ibis.server.utils.WorkflowFrameModulesContainer;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitionsFactory;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.StringWriter;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.dom4j.Element;
import org.w3c.dom.Document;

/**
 * <p>
 * Helper Class for IBISWorkflowEngine
 * 
 * This class provides functionality to parse modules from XML data and to analyze the frames of workflows.
 * Moreover it also serves the functions to write workflows and workflow groups as XML.
 * 
 */
public class IBISWorkflowEngineHelper
{
  /** Class specific tracer instance*/
  static final IBISTracer Tracer = IBISTracer.getTracer(IBISWorkflowEngineHelper.class);
  
  /**
   * Owning engine, used only by processModuleDataAfterParsing to fetch property handlers, system
   * connections and cached module data.
   */
  private final IBISWorkflowEngine myEngine;
  
  /**
   * Distinct, non-empty message types from the modules handled by this helper; this class only
   * adds entries and never removes them, so the list grows over repeated readModuleStructure
   * calls.
   */
  public final Vector<String> myInputMessageTypes = new Vector<String>();
  /**
   * Filled from the same inputs and outputs as myInputMessageTypes and in the same order, so
   * through this class both vectors hold the same values.
   */
  public final Vector<String> myOutputMessageTypes = new Vector<String>();
  
  public IBISWorkflowEngineHelper(IBISWorkflowEngine workflowEngine)
  {
    myEngine = workflowEngine;
  }
  
  /**
   * Elements that are null, that have no recognized frame type, or that lack a ModuleId are
   * skipped; moduleType is compared case-insensitively. Example: a frame with moduleType
   * forEachLoop, ModuleId M7 and EndLoopId M9 goes under M7 into the error-scope, input and
   * input-type lists. M9 is then mapped to M7 both in the scope begin/end list and in the ForEach
   * begin/end list.
   */
  public static void analyzeLoopModuleList(WorkflowFrameModulesContainer workflowFrameModulesContainer, WorkflowData workflowData)
  {
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("analyzeLoopModuleList(...)");
    }

    String frameType, moduleId, labelParentId;
    for (Element frameWorkflowModuleElement : workflowData.getFramesAsDom4JElements())
    {
      if (frameWorkflowModuleElement == null)
      {
        // shouldn't happen
        continue;
      }
      
      frameType = frameWorkflowModuleElement.attributeValue("moduleType");
      // isWorkflowFrame returns false for a type StringUtil reports as not set, and every later
      // branch calls equalsIgnoreCase on frameType directly, so this check has to come first.
      if (!isWorkflowFrame(frameType))
      {
        if (Tracer.isDebugEnabled())
        {
          Tracer.debug("Ignore frame, no loop/scope found ...");
        }
        continue;
      }
      
      if (Tracer.isDebugEnabled())
      {
        Tracer.debug("analyzeWorkflowFrameModuleList: frameType=" + frameType);
      }
      moduleId = getModuleId(frameWorkflowModuleElement);
      
      if (moduleId == null)
      {
        //Shouldn't happen
        continue;
      }
      if (Tracer.isDebugEnabled())
      {
        Tracer.debug("analyzeWorkflowFrameModuleList: found moduleId=" + moduleId);
      }
      if (frameType.equalsIgnoreCase("endLoop"))
      {
        workflowFrameModulesContainer.addToLoopModuleOutputList(moduleId, frameWorkflowModuleElement); 
      }
      else if (frameType.equalsIgnoreCase("Label"))
      {
         // A Label is recorded only when it has a ParentModule with a moduleId attribute; a label
         // without one leaves nothing in the container.
         labelParentId = getParentModuleId(frameWorkflowModuleElement);
         if (labelParentId != null)
         {
           workflowFrameModulesContainer.addToLabelFrameList(moduleId, labelParentId);
         }
      }
      else if (isConnectableWorkflowFrameWithExits(frameType))//Type of frame that has input and output ports
      {
        // Scope, ForEachLoop, Process, TransactionScope and Pick are registered as error scope and
        // as loop input. Parent, name, variables and end mapping are added only where the element
        // supplies them.
        workflowFrameModulesContainer.addToErrorScopeList(moduleId, frameWorkflowModuleElement);
        workflowFrameModulesContainer.addToLoopModuleInputList(moduleId, frameWorkflowModuleElement);
        workflowFrameModulesContainer.addToLoopModuleInputTypeList(moduleId, frameType);
        
        String scopeParentId = getParentModuleId(frameWorkflowModuleElement);
        if (scopeParentId != null)
        {
          workflowFrameModulesContainer.addToScopeParentList(moduleId, scopeParentId);
        }
        String scopeName = getModuleName(frameWorkflowModuleElement); 
        if (scopeName != null)
        {
          // The argument order is name first, then module id, unlike the other registrations.
          workflowFrameModulesContainer.addToScopeNameList(scopeName, moduleId);
        }
        
        WorkflowVariableDefinitions variableDefinitions = parseVariableDefinitions(frameWorkflowModuleElement);
        if (variableDefinitions != null) {
          workflowFrameModulesContainer.addToScopeVariableDefinitions(moduleId, variableDefinitions);
        }
        
        // Begin/end maps are keyed by EndLoopId, with the begin frame's ModuleId as the value.
        String endLoopId = getEndLoopId(frameWorkflowModuleElement);
        if (endLoopId != null)
        {
          workflowFrameModulesContainer.addToScopeBeginEndList(endLoopId, moduleId);
          if (frameType.equalsIgnoreCase("ForEachLoop"))
          {
            workflowFrameModulesContainer.addToLoopForEachBeginEndList(endLoopId, moduleId);
          }
        }
      }
      else if (isConnectableWorkflowFrameWithoutExits(frameType))
      {
        // WhileLoop, RepeatUntilLoop and Flow register only loop input and type, not an error
        // scope, and each pairs its end in its own per-type map.
        workflowFrameModulesContainer.addToLoopModuleInputList(moduleId, frameWorkflowModuleElement);
        workflowFrameModulesContainer.addToLoopModuleInputTypeList(moduleId, frameType);
        
        String endLoopId = getEndLoopId(frameWorkflowModuleElement);
        if (endLoopId != null)
        {
          if (frameType.equalsIgnoreCase("WhileLoop"))
          {
            workflowFrameModulesContainer.addToLoopWhileBeginEndList(endLoopId, moduleId);
          }
          else if (frameType.equalsIgnoreCase("RepeatUntilLoop"))
          {
            workflowFrameModulesContainer.addToLoopRepeatUntilBeginEndList(endLoopId, moduleId);
          }
          else if (frameType.equalsIgnoreCase("Flow"))
          {
            workflowFrameModulesContainer.addToFlowBeginEndList(endLoopId, moduleId);
          }
        }
      }
      else//All other frames
      {
        // Only SwitchLoop, If and PartnerManagement reach this branch, because isWorkflowFrame
        // filtered out everything else; of these, only PartnerManagement also counts as an error
        // scope.
        if (frameType.equalsIgnoreCase("PartnerManagement"))
        {
          workflowFrameModulesContainer.addToErrorScopeList(moduleId, frameWorkflowModuleElement);
        }
        workflowFrameModulesContainer.addToLoopModuleInputList(moduleId, frameWorkflowModuleElement);
        workflowFrameModulesContainer.addToLoopModuleInputTypeList(moduleId, frameType);
      }
    }
  }

  /**
   * Returns null when the frame has no Variables child, and the caller then registers nothing.
   */
  private static WorkflowVariableDefinitions parseVariableDefinitions(
      Element frameWorkflowModuleElement) {
    Element variablesElement = frameWorkflowModuleElement.element("Variables");
    if (variablesElement != null) {
      return WorkflowVariableDefinitionsFactory.newInstance(variablesElement, false);
    } else {
      return null;
    }
  }

  /**
   * dom4j elementText returns null when the child element is absent; the callers use that null
   * here, and in getEndLoopId and getModuleId, to skip optional registrations.
   */
  private static String getModuleName(Element frameWorkflowModuleElement)
  {
    return frameWorkflowModuleElement.elementText("ModuleName");
  }
  
  private static String getEndLoopId(Element frameWorkflowModuleElement)
  {
    return frameWorkflowModuleElement.elementText("EndLoopId");
  }
  
  /**
   * Null when either the ParentModule child or its moduleId attribute is missing.
   */
  private static String getParentModuleId(Element frameWorkflowModuleElement)
  {
    Element parentModuleElement = frameWorkflowModuleElement.element("ParentModule");
    if (parentModuleElement != null)
    {
      return parentModuleElement.attributeValue("moduleId");
    }
    return null;
  }
  
  private static String getModuleId(Element frameWorkflowModuleElement)
  {
    return frameWorkflowModuleElement.elementText("ModuleId");
  }
  
  private static boolean isWorkflowFrame(String frameType)
  {
    if (StringUtil.isNotSet(frameType))
    {
      return false;
    }
    // Accepts the three frame types without exits, the five with exits, and SwitchLoop, If,
    // PartnerManagement, endLoop and Label.
    return(isConnectableWorkflowFrameWithoutExits(frameType)
           || isConnectableWorkflowFrameWithExits(frameType)
           || frameType.equalsIgnoreCase("SwitchLoop")
           || frameType.equalsIgnoreCase("If")
           || frameType.equalsIgnoreCase("PartnerManagement")
           || frameType.equalsIgnoreCase("endLoop") 
           || frameType.equalsIgnoreCase("Label"));
  }
  
  private static boolean isConnectableWorkflowFrameWithoutExits(String frameType)
  {
    return (frameType.equalsIgnoreCase("WhileLoop") 
            || frameType.equalsIgnoreCase("RepeatUntilLoop")
            || frameType.equalsIgnoreCase("Flow"));
  }
  
  private static boolean isConnectableWorkflowFrameWithExits(String frameType)
  {
    return (frameType.equalsIgnoreCase("Scope")
            || frameType.equalsIgnoreCase("ForEachLoop") 
            || frameType.equalsIgnoreCase("Process")
            || frameType.equalsIgnoreCase("TransactionScope")
            || frameType.equalsIgnoreCase("Pick"));
  }
  
  /**
   * Parses the module elements below node, post-processes each one and records their message
   * types. It returns them keyed by lower-cased module name, so modules named OrderIn and ORDERIN
   * share one key and the later one in the parsed list replaces the earlier. A missing user entity
   * gives the reader an empty user name.
   */
  public Hashtable<String, GlobalModuleData> readModuleStructure(
      IBISUserEntity userEntity, org.w3c.dom.Element node,
      boolean initFlag, boolean initSystemConnectors) throws VelnonexException {
    String userName = userEntity != null ? userEntity.getUserName() : "";

    // Per-module parse failures reach this handler, which only logs them through the controller
    // and does not throw.
    IBISModuleXMLReader.ModuleParsingErrorHandler moduleParsingErrorHandler = new IBISModuleXMLReader.ModuleParsingErrorHandler() {
      @Override
      public void errorOccurred(Throwable t, String moduleName) {
        IBISWorkflowEngine.logWorkflowReadError(moduleName,"Unable to extract module: " + t.getMessage(), IBISController.getInstance());
      }
    };

    IBISModuleXMLReader ibisModuleXMLReader = new IBISModuleXMLReader(userName, moduleParsingErrorHandler);

    List<GlobalModuleData> moduleDataList = ibisModuleXMLReader.parseModuleXMLElements(node);
    
    for (GlobalModuleData moduleData : moduleDataList) {
      processModuleDataAfterParsing(moduleData, initFlag, initSystemConnectors);
    }

    addToInputOutputMessageTypes(moduleDataList);
    
    Hashtable<String, GlobalModuleData> moduleTable = new Hashtable<String, GlobalModuleData>();
    for (GlobalModuleData moduleData : moduleDataList) 
    {
      moduleTable.put(moduleData.getModuleName().toLowerCase(), moduleData);
    }
    return moduleTable;
  }

  /**
   * This method performs some tasks on basis of module data after parsing.
   */
  public void processModuleDataAfterParsing(GlobalModuleData globalModuleData, boolean initFlag, boolean initSystemConnectors) 
  {
     String moduleName = globalModuleData.getModuleName();
     String pluginName = globalModuleData.getPluginName();
     boolean isProtected = globalModuleData.isProtected();
     // The plugin group is looked up only for a set plugin name; otherwise it is the empty string,
     // and the System Connector checks below are false.
     String pluginGroup =StringUtil.isSet(pluginName) ? 
       ServerComponentRegistry.getInstance().getPluginEngine().getPluginGroup(pluginName, isProtected) : "";     
     if (Tracer.isDebugEnabled())
     {
        Tracer.debug("processModuleDataAfterParsing: module=" + moduleName + (!globalModuleData.isHeadVersion() ? ", version=" + globalModuleData.getVersion() : ""));
     }
     // The property handler is fetched lazily and shared by the later blocks, so each block reuses
     // an earlier lookup and fetches again only while it is still null.
     IBISPropertyHandler pHandler = null;
     if (initFlag)
     {
        // For a System Connector, a failed identifier update marks the license missing. For any
        // plugin that is not free, the feature check below replaces that result, so the connector
        // outcome decides only for free plugins.
        boolean moduleLicenseIsOK = true;
        if (pluginGroup.equals("System Connector"))
        {
          pHandler = myEngine.getPropertyHandlerForModule(globalModuleData);
          boolean updateOK = myEngine.getSystemConnections().updateSCIdentifier(globalModuleData, pHandler, true, false); 
          if (updateOK)
          {
              if (Tracer.isDebugEnabled()) {
                Tracer.debugf("processModuleDataAfterParsing: initModule ---> New myCurrentConnectors = %s, moduleName = %s",
                    myEngine.getSystemConnections().getCurrentUsedSystemConnectors(), moduleName);
              }
          }
          else
          {
            Tracer.debug("processModuleDataAfterParsing: myCurrentConnectors: Missing license for connectors");
            moduleLicenseIsOK = false;
          }
        }
        if (!IBISPluginEngine.isFreePlugin(pluginName)) {
          moduleLicenseIsOK = IBISController.checkIfFeatureAvailable(pluginName);
        }
        Tracer.debugf("processModuleDataAfterParsing: moduleLicenseIsOK = %s", moduleLicenseIsOK);
        
        // update the module property "licenseIsOK" in each case, 
        // otherwise a status from a prior update would stay 
        if (!moduleLicenseIsOK)
        {
            globalModuleData.setLicenseIsOK(false);
        }
        else
        {
            globalModuleData.setLicenseIsOK(true); //update target status for a "fixed" module  
        }
     }//end if
      
     // Rule migration depends on initSystemConnectors rather than initFlag, and it matches the
     // plugin name case-insensitively.
     if (initSystemConnectors && pluginName.equalsIgnoreCase("Task Generator"))
     {
       if (pHandler == null)
       {
         pHandler = myEngine.getPropertyHandlerForModule(globalModuleData);
       }
        
        //Migrate rule to organigram activity
        OrganigramRuleMigration.getInstance().migrateModule(myEngine, globalModuleData, pHandler, true);
     }
     
     if (pluginGroup.equals("System Connector") || pluginName.equalsIgnoreCase("Workflow Starter"))
     {
       GlobalModuleData cachedModuleData = null;
       // Without initSystemConnectors, properties are copied from the engine's cached module of
       // the same name. With it, or when no cached module exists, they come from the property
       // handler, and the step is skipped if there is none.
       if (!initSystemConnectors)
       {
         // get data from engine's shelf
         cachedModuleData = myEngine.getModuleData(moduleName);
         if (cachedModuleData == null)
         {
           Tracer.debug("processModuleDataAfterParsing: !initSystemConnectors ... scModuleData == null");
         }
       }
       if (!initSystemConnectors && cachedModuleData != null)
       {
         Tracer.debug("processModuleDataAfterParsing: Read system connector properties from myModules...");
         globalModuleData.adoptSystemConnectorProperties(cachedModuleData);
       }
       else
       {
         Tracer.debug("processModuleDataAfterParsing: Read system connector module properties");
         if (pHandler == null)
         {
           pHandler = myEngine.getPropertyHandlerForModule(globalModuleData);
         }
         if (pHandler != null)
         {
           globalModuleData.adoptSystemConnectorProperties(pHandler);
         }
       }
     }//end of system connector updating
     
     // Creating the role directory needs initFlag and the exact-case plugin name Task Generator.
     if (initFlag && pluginName.equals("Task Generator"))
     {
        if (pHandler == null)
        {
          pHandler = myEngine.getPropertyHandlerForModule(globalModuleData);
        }
        IBISWorkflowEngine.createRoleDirectory(pHandler);
     }
     
     // The module is marked done whichever branches ran, including when the license check failed.
     globalModuleData.setPostProcessingDone(true);
     Tracer.debugf("processModuleDataAfterParsing: done with module %s", moduleName);
  }
  
  /**
   * Example: a module with input ORDER and output INVOICE adds ORDER and then INVOICE to both
   * vectors. A later module with input INVOICE adds nothing, and unset types are never added.
   */
  public void addToInputOutputMessageTypes(Collection<GlobalModuleData> moduleDataList)
  {
     for (GlobalModuleData moduleData : moduleDataList) 
     {
        addToInputOutputMessageTypes(moduleData);
     }
  }
  
  private void addToInputOutputMessageTypes(GlobalModuleData moduleData)
  {
     addToInputMessageTypes(moduleData.getInput());
     addToInputMessageTypes(moduleData.getOutput());
     addToOutputMessageTypes(moduleData.getInput());
     addToOutputMessageTypes(moduleData.getOutput());
  }

  private void addToInputMessageTypes(String messageType)
  {
    if (StringUtil.isSet(messageType) && !myInputMessageTypes.contains(messageType))
    {
       myInputMessageTypes.add(messageType);
       if (Tracer.isDebugEnabled())
       {
          Tracer.debug("InputMessageType added --> " + messageType);
       }
    }
  }
  private void addToOutputMessageTypes(String messageType)
  {
    if (StringUtil.isSet(messageType) && !myOutputMessageTypes.contains(messageType))
    {
       myOutputMessageTypes.add(messageType);
       if (Tracer.isDebugEnabled())
       {
          Tracer.debug("OutputMessageType added --> " + messageType);
       }
    }
  }

  /**
   * Creates a new writer per call, with user or user group name elements switched on, and
   * serializes the resulting DOM through XmlW3CUtil into a string. String.getBytes without a
   * charset uses the platform default, so readers must decode with the same charset.
   */
  public static byte[] writeWorkflowAsXMLByteArray(WorkflowsAndGroupsContainer workflowsAndGroups,
      IBISWorkflowEngine ibisWorkflowEngine) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("writeWorkflowAsXMLByteArray ---> workflowTable.size()=" + workflowsAndGroups.getWorkflows().size() + ". workflowGroupDataTable.size()=" + workflowsAndGroups.getWorkflowGroups().size());
    }

    IBISWorkflowXMLWriter ibisWorkflowXMLWriter = new IBISWorkflowXMLWriter(ibisWorkflowEngine);
    ibisWorkflowXMLWriter.setWriteUserOrUserGroupNameElement(true);
    Document document = ibisWorkflowXMLWriter.writeWorkflowsAsXMLDocument(workflowsAndGroups);

    StringWriter stringOut = new StringWriter();
    XmlW3CUtil.getDocumentWithSpecialChars(stringOut, document);
    return stringOut.toString().getBytes();
  }

  /**
   * Follows the same steps as the container overload, but takes workflows and groups as two
   * separate tables.
   */
  @Deprecated
  public static byte[] writeWorkflowAsXMLByteArray(Hashtable<String, WorkflowData> workflowTable, Hashtable<String, WorkflowGroupData> workflowGroupDataTable,
      IBISWorkflowEngine ibisWorkflowEngine) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("writeWorkflowAsXMLByteArray ---> workflowTable.size()=" + workflowTable.size() + ". workflowGroupDataTable.size()=" + workflowGroupDataTable.size());
    }

    IBISWorkflowXMLWriter ibisWorkflowXMLWriter = new IBISWorkflowXMLWriter(ibisWorkflowEngine);
    ibisWorkflowXMLWriter.setWriteUserOrUserGroupNameElement(true);
    Document document = ibisWorkflowXMLWriter.writeWorkflowsAsXMLDocument(workflowTable, workflowGroupDataTable);

    StringWriter stringOut = new StringWriter();
    XmlW3CUtil.getDocumentWithSpecialChars(stringOut, document);
    return stringOut.toString().getBytes();
  }
}
