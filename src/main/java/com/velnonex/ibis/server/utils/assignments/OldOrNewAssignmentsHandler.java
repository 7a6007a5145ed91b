/*
 * Applies a workflow module's variable assignments to its properties and data stream, both before
 * and after the module runs. Each entry point first checks its property handlers for null and then
 * picks one assignment style. New-style data assignments go through processDataAssignmentsInternal
 * to AssignmentHandler. Old system property mappings are handled here by
 * processWorkflowSystemPropertyMappings and the IS stream helpers. A module property
 * InputVariablesMap is only validated. The isStreamProperties handler is cleared and filled by the
 * before-execution old-mapping pass; the after-execution old-mapping path reads the output
 * variable name and the old-mappings flag from that same handler. Every path reports what changed
 * as AssignmentHandlingInfo flags.
 */
package com.velnonex.ibis.server.utils.assignments;

import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.ELConstants;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.InternalDocumentProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.workflow.I_WorkflowSystemPropertyMapping;
import com.velnonex.ibis.utils.workflow.assignments.I_Assignments;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;
import com.velnonex.ibis.utils.xml.ns.NamespaceAware;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.XPath;

public class OldOrNewAssignmentsHandler
{

  private static final IBISTracer Tracer = IBISTracer.getTracer(OldOrNewAssignmentsHandler.class);

  /**
   * Appended to the input file name to form a separate output cache entry name when data
   * assignments exist and a new entry is requested; for example "in.xml" becomes "in.xml_vm".
   */
  public static final String CACHE_KEY_SUFFIX_VM = "_vm";

  /**
   * process all properties/data assignments for this workflow module before its execution.
   * 
   * @param moduleName
   * @param inputFile
   * @param wfModuleData
   * @param workflowData
   * @param variableDefinitions
   * @param moduleProperties
   * @param workflowSystemProperties
   * @param isStreamProperties
   * @param tagName
   * @param createNewInputFileCacheEntry 
   * @param wfThreadName 
   * @param isSynchronousExecMode 
   * @return AssignmentHandlingInfo
   *           information on the (potentially) changed workflow system
   *           properties, module properties and data stream
   * 
   * @throws VelnonexException
   * @throws FileNotFoundException 
   */
  public static AssignmentHandlingInfo processWorkflowSystemProperties(String moduleName, String inputFile,
      WorkflowModuleData wfModuleData, WorkflowData workflowData, WorkflowVariableDefinitions variableDefinitions, 
      IBISPropertyHandler moduleProperties,
      IBISPropertyHandler workflowSystemProperties,
      IBISPropertyHandler isStreamProperties,
      String tagName, boolean createNewInputFileCacheEntry, String wfThreadName, boolean isSynchronousExecMode)
    throws VelnonexException, FileNotFoundException
  {
    // Runs before any null check, so values left by an earlier module never survive into this
    // pass; the handler itself is dereferenced unconditionally and must not be null.
    isStreamProperties.clear();

    // Early returns here and at the next check skip setDataStreamOutputFileName, so the returned
    // info carries no output file name.
    if (moduleProperties == null)
    {
      Tracer.debug("Param 'moduleProperties' is null");
      return AssignmentHandlingInfo.nothingChanged();
    }
    
    //changes link resource to url 
    ServerComponentRegistry.getInstance().getIBISCore().processSystemResourceLink(moduleName, moduleProperties);

    // Checked after the resource-link step, so moduleProperties is still resolved even when no
    // workflow system properties are supplied.
    if (workflowSystemProperties == null)
    {
      Tracer.debug("Param 'workflowSystemProperties' is null");
      return AssignmentHandlingInfo.nothingChanged();
    }

    // Only a warning; the if/else chain below gives data assignments precedence, so the mappings
    // are silently skipped.
    if (wfModuleData.hasSystemPropertiesMapping() && wfModuleData.hasDataAssignments())
    {
      Tracer.warn("WARNING: Both DataAssignments and SystemPropertyMappings exist for module '" + moduleName
          + "'; SystemPropertyMappings will not be applied.");
    }

    //determine the name of the file where the modified data stream will be written to first
    String dataStreamOutputFileName = 
      (wfModuleData.hasDataAssignments() && createNewInputFileCacheEntry) ? inputFile + CACHE_KEY_SUFFIX_VM : inputFile;
    
    // With inputFile "x", data assignments and createNewInputFileCacheEntry true, the output name
    // is "x_vm"; in every other case it equals inputFile.
    AssignmentHandlingInfo assignmentHandlingInfo;
    // Exactly one style is applied per call, checked in this order: data assignments, old system
    // property mappings, InputVariablesMap validation, otherwise nothing.
    if (wfModuleData.hasDataAssignments())
    {
      //handle data transformations in the dataStream
      DataStreamWrapper dataStream = DataStreamWrapper.DataStreamWrapperFactory.createCacheEntryBasedInstance(
          inputFile, dataStreamOutputFileName, wfThreadName, isSynchronousExecMode);
      
      // BEFORE_MODULE_EXECUTION mode with moduleProperties supplied, so assignments may write into
      // the module's configuration as well as the workflow variables and the stream.
      assignmentHandlingInfo =  processDataAssignmentsInternal(moduleName, dataStream, wfModuleData.getDataAssignments(), variableDefinitions,
          moduleProperties, workflowSystemProperties, workflowData, tagName, AssignmentHandler.EXECUTION_MODE.BEFORE_MODULE_EXECUTION);
    }
    else if (wfModuleData.hasSystemPropertiesMapping())
    {
      //for the old style of assignments
      //no first / last flags

      InputStream inputStream = null;
      // A failure to open the stream is logged and swallowed; mapping still runs with a null
      // stream instead of aborting the module.
      try
      {
        inputStream = IBISCore.getAACExecutionDataFacade().getWFExecutionInputStream(inputFile);
      }
      catch (Exception ex)
      {
        Tracer.error("Error getting inputStream from " + inputFile, ex);
      }
      
      try
      {
        assignmentHandlingInfo = processWorkflowSystemPropertyMappings(
            moduleName, 
            inputStream, 
            wfModuleData.getSystemPropertiesMapping(), 
            moduleProperties, 
            workflowSystemProperties, 
            isStreamProperties);
      }
      finally
      {
        // Closed in finally so the stream is released even when a mapping throws, for example on
        // an invalid XPath.
        IOUtils.closeQuietly(inputStream);
      }
      
      // Must run after the mapping pass, because it reads the ISModuleInputVariable and
      // RemoveSystemVariable entries that pass just stored; it then writes the named document
      // variable into inputFile.
      processInputISStreamProperties(isStreamProperties, workflowSystemProperties, inputFile);
    }
    else if (wfModuleData.hasWFModuleProperty())
    {
      // Old-format InputVariablesMap entries are only validated; this branch never reports a
      // change.
      assignmentHandlingInfo = processOldFormatMappingInWFC(moduleProperties, wfModuleData, workflowSystemProperties);
    }    
    else
    {
      assignmentHandlingInfo = AssignmentHandlingInfo.nothingChanged(); 
    }
    
    // Reached by every branch, including nothingChanged, so callers always learn which file name
    // to read the module input from.
    assignmentHandlingInfo.setDataStreamOutputFileName(dataStreamOutputFileName);

    return assignmentHandlingInfo;
  }

  /**
   * Checks that every source variable mapped into a sub-workflow's input exists; throws on the
   * first mapping that fails and changes nothing otherwise.
   */
  private static AssignmentHandlingInfo processOldFormatMappingInWFC(IBISPropertyHandler moduleProperties, WorkflowModuleData wfModuleData,
      IBISPropertyHandler workflowSystemProperties) throws VelnonexException
  {

    // Without an InputVariablesMap property there is nothing to validate and the method returns
    // nothingChanged straight away.
    IBISProperty p = wfModuleData.getWFModulePropertyHandler().get("InputVariablesMap");

    if (p != null)
    {
      String subWorkflowName = moduleProperties.getProperty("WorkflowName");
      // Unchecked cast: the property value must be a LinkedHashMap of StringProperty, and its
      // insertion order decides which failing mapping is reported first.
      LinkedHashMap<String, StringProperty> variableMappings = (LinkedHashMap<String, StringProperty>) p.getValue();
      for (Map.Entry<String, StringProperty> variableMapping : variableMappings.entrySet())
      {
        // The first uninitialized variable throws, so later mappings in the map are not checked.
        validateVariableInitialization(workflowSystemProperties, variableMapping, subWorkflowName);

      }
    }

    /*
     * old mappings only validate the variables; nothing is changed
     */
    return AssignmentHandlingInfo.nothingChanged();
  }

  /**
   * Throws FAULT_UNINITIALIZED_VARIABLE when the mapped source variable is absent from the
   * workflow system properties and the target is a declared input of the sub-workflow.
   */
  private static void validateVariableInitialization(IBISPropertyHandler workflowSystemProperties,
      Map.Entry<String, StringProperty> variableMapping, String subWorkflowName) throws VelnonexException
  {
    // A new InputVariableHandler is built on the controller's workflow engine for every mapping
    // entry checked.
    InputVariableHandler inputVariableHandler = new InputVariableHandler(IBISController.getInstance().getWorkflowEngine());
    
    // Entries whose key contains "isIgnoreMissingFromData" are excluded from the check entirely.
    if (!variableMapping.getKey().contains("isIgnoreMissingFromData"))
    {
      // The StringProperty's value is looked up among the workflow system properties and its name
      // among the sub-workflow's inputs.
      String sourceVar = (String) variableMapping.getValue().getValue();
      String targetVar = variableMapping.getValue().getName();
      // Example: source "a" is absent; if target "b" is a valid input of the sub-workflow this
      // throws, otherwise the missing source is tolerated.
      if (!workflowSystemProperties.containsProperty(sourceVar))
      {
        if (inputVariableHandler.isValidInputVariable(subWorkflowName, targetVar))
        {
          // The nested exception carries the missing source variable name for the fault message.
          throw new VelnonexException(ELConstants.FAULT_UNINITIALIZED_VARIABLE.toString(), 
              new VelnonexException("VariableMappingVariableUninitialized", (String) variableMapping.getValue().getValue()));
        }
      }
    }
  }

  /**
   * Processes all properties/data assignments for this workflow module before its execution,
   * reading the data stream from the given {@link ByteArrayInputStream}.
   * <ul>
   *   <li>a changed data stream is written to the outputStream</li>
   *   <li>this method closes the outputStream</li>
   *   <li>the inputDataStream is reset afterwards</li>
   * </ul>
   * 
   * @param moduleName
   * @param inputDataStream
   * @param outputStream
   * @param wfModuleData
   * @param workflowData
   * @param variableDefinitions
   * @param moduleProperties
   * @param workflowSystemProperties
   * @param isStreamProperties
   * @param tagName
   * @return  a handling info object describing if the data stream, the module properties 
   *  or the workflow system properties has been changed 
   * @throws VelnonexException
   */
  public static AssignmentHandlingInfo processWorkflowSystemProperties(String moduleName, ByteArrayInputStream inputDataStream, OutputStream outputStream,
      WorkflowModuleData wfModuleData, WorkflowData workflowData, WorkflowVariableDefinitions variableDefinitions,
      IBISPropertyHandler moduleProperties,
      IBISPropertyHandler workflowSystemProperties,
      IBISPropertyHandler isStreamProperties,
      String tagName)
    throws VelnonexException
  {
    // Works like the file-based variant, but reads from an in-memory stream and writes a changed
    // stream to outputStream; it sets no output file name.
    AssignmentHandlingInfo assignmentHandlingInfo;
    // The try spans the early null returns too, so outputStream is closed on every exit path.
    try
    {
    // Cleared before the null checks, as in the file-based variant; isStreamProperties must not be
    // null.
    isStreamProperties.clear();

    if (moduleProperties == null)
    {
      Tracer.debug("Param 'moduleProperties' is null");
      return AssignmentHandlingInfo.nothingChanged();
    }
    
    //changes link resource to url 
    ServerComponentRegistry.getInstance().getIBISCore().processSystemResourceLink(moduleName, moduleProperties);
    if (workflowSystemProperties == null)
    {
      Tracer.debug("Param 'workflowSystemProperties' is null");
      return AssignmentHandlingInfo.nothingChanged();
    }

    if (wfModuleData.hasSystemPropertiesMapping() && wfModuleData.hasDataAssignments())
    {
      Tracer.warn("WARNING: Both DataAssignments and SystemPropertyMappings exist for module '" + moduleName
          + "'; SystemPropertyMappings will not be applied.");
    }

    // Same precedence as the file-based variant, but there is no InputVariablesMap branch here.
    if (wfModuleData.hasDataAssignments())
    {
      // Wraps the in-memory stream instead of a cache entry, so the result is written to
      // outputStream below rather than to a file.
      DataStreamWrapper dataStream = DataStreamWrapper.DataStreamWrapperFactory.createInstance(inputDataStream);
      
      assignmentHandlingInfo = processDataAssignmentsInternal(
          moduleName, dataStream, wfModuleData.getDataAssignments(), 
          variableDefinitions, moduleProperties, workflowSystemProperties, workflowData, tagName, AssignmentHandler.EXECUTION_MODE.BEFORE_MODULE_EXECUTION);
      
      // An unchanged stream is not copied, so outputStream then receives no bytes and is only
      // closed.
      if (dataStream.isChanged())
      {
        DataStreamUtil.writeToOutputStream(dataStream, outputStream);
      }
    }
    else if (wfModuleData.hasSystemPropertiesMapping())
    {
      //for the old style of assignments
      //no first / last flags
      
      assignmentHandlingInfo = processWorkflowSystemPropertyMappings(moduleName, inputDataStream, 
          wfModuleData.getSystemPropertiesMapping(), moduleProperties, workflowSystemProperties, isStreamProperties);
      
      // Copies the document variable named by ISModuleInput into outputStream; that helper closes
      // the stream itself, and the finally below closes it again quietly.
      processInputISStreamProperties(isStreamProperties, workflowSystemProperties, outputStream);
    }
    else
    {
      assignmentHandlingInfo = AssignmentHandlingInfo.nothingChanged(); 
    }
    }
    finally
    {
      // Quiet close ignores errors, so a failed close never masks the assignment result or an
      // exception thrown above.
      IOUtils.closeQuietly(outputStream);
    }
    
    // Reset happens only on normal completion; if an exception propagates, the stream stays
    // wherever reading stopped.
    if (inputDataStream != null)
    {
      // Rewinds to the stream's mark, which is the start unless the caller marked it, so the
      // caller can read the data again from there.
      inputDataStream.reset();
    }
    
    return assignmentHandlingInfo;
  }
  
  /**
   * process all workflow system properties after this workflow module has been executed
   * 
   * @param moduleName
   * @param moduleOutputFileName
   * @param moduleData
   * @param workflowData
   * @param variableDefinitions
   * @param workflowSystemProperties
   * @param isStreamProperties
   * @param tagName
   * @param wfThreadName
   * @param isSynchronousExecMode
   * 
   * @return AssignmentHandlingInfo
   *           information on the (potentially) changed workflow system
   *           properties, module properties and data stream
   * 
   * @throws VelnonexException
   */
  public static AssignmentHandlingInfo processWorkflowSystemPropertiesAfterModule(String moduleName, String moduleOutputFileName,
      WorkflowModuleData moduleData, WorkflowData workflowData,
      WorkflowVariableDefinitions variableDefinitions, 
      IBISPropertyHandler workflowSystemProperties,
      IBISPropertyHandler isStreamProperties,
      String tagName, String wfThreadName, boolean isSynchronousExecMode)
    throws VelnonexException
  {
    // The after-execution pass has no module properties; it only updates workflow variables and
    // possibly the output data.
    if (workflowSystemProperties == null)
    {
      Tracer.debug("Param 'workflowSystemProperties' is null");
      return AssignmentHandlingInfo.nothingChanged();
    }
    
    // As before execution, data assignments win and the old mappings are ignored.
    if (moduleData.hasSystemPropertiesMapping() && moduleData.hasDataAssignments())
    {
      Tracer.warn("WARNING: Both DataAssignments and SystemPropertyMappings exist for module '" + moduleName
          + "'; SystemPropertyMappings will not be applied.");
    }

    AssignmentHandlingInfo assignmentHandlingInfo;
    // Input and output cache names are the same here, so changes to the module output are kept
    // under the module output name.
    if (moduleData.hasDataAssignments())
    {
      //handle data transformations in the dataStream
      DataStreamWrapper dataStream = 
        DataStreamWrapper.DataStreamWrapperFactory.createCacheEntryBasedInstance(moduleOutputFileName, moduleOutputFileName, wfThreadName, isSynchronousExecMode);
      
      // Null module properties with AFTER_MODULE_EXECUTION mode: assignments cannot target module
      // configuration at this stage.
      assignmentHandlingInfo =  processDataAssignmentsInternal(moduleName, dataStream, moduleData.getDataAssignments(), 
          variableDefinitions, null, workflowSystemProperties, workflowData, tagName, AssignmentHandler.EXECUTION_MODE.AFTER_MODULE_EXECUTION);
    }
    else if (moduleData.hasSystemPropertiesMapping())
    {
      //for the old style of assignments
      //no first / last flags
      
      assignmentHandlingInfo = AssignmentHandlingInfo.nothingChanged();
      // On the old-mapping path, the module output is stored as a document variable if the before
      // pass named an output variable.
      InputStream fisiDoc = null;
      try
      {
        // A failure to open the output is only a warning; fisiDoc stays null and the next call
        // then reports no change.
        try
        {
          fisiDoc = IBISCore.getAACExecutionDataFacade().getWFExecutionInputStream(moduleOutputFileName);
        }
        catch (Exception ex)
        {
          Tracer.warn("processWorkflowSystemPropertiesAfterModule: error during processing of old mappings; error getting inputStream for " + moduleOutputFileName, ex);
        }
        
        // Relies on isStreamProperties still holding ISModuleOutputVariable and
        // oldPropertyMappingsUsed from the before-execution pass for this module.
        assignmentHandlingInfo = processOutputISStreamProperties(isStreamProperties, workflowSystemProperties, fisiDoc);
      }
      finally
      {
        // Closed regardless of whether the document property was created.
        IOUtils.closeQuietly(fisiDoc);
      }
    }
    else
    {
      assignmentHandlingInfo = AssignmentHandlingInfo.nothingChanged(); 
    }

    return assignmentHandlingInfo;
  }


  /**
   * Processes all workflow system properties after this workflow module has been executed,
   * reading the data stream from the given {@link ByteArrayInputStream}. The inputDataStream
   * is reset afterwards.
   * 
   * @param moduleName
   * @param inputDataStream
   * @param moduleData
   * @param workflowData
   * @param variableDefinitions
   * @param workflowSystemProperties
   * @param isStreamProperties
   * @param tagName
   * @return  a handling info object describing if the data stream, the module properties 
   *    or the workflow system properties has been changed 
   * @throws VelnonexException
   * 
   * @see #processWorkflowSystemPropertiesAfterModule(String, String, WorkflowModuleData, WorkflowData, WorkflowVariableDefinitions, IBISPropertyHandler, IBISPropertyHandler, String, String, boolean)
   */
  public static AssignmentHandlingInfo processWorkflowSystemPropertiesAfterModule(String moduleName,
      ByteArrayInputStream inputDataStream,
      WorkflowModuleData moduleData, WorkflowData workflowData,
      WorkflowVariableDefinitions variableDefinitions, 
      IBISPropertyHandler workflowSystemProperties,
      IBISPropertyHandler isStreamProperties,
      String tagName)
    throws VelnonexException
  {
    // Same flow as the file-based after-execution variant, with an in-memory stream as the module
    // output.
    if (workflowSystemProperties == null)
    {
      Tracer.debug("Param 'workflowSystemProperties' is null");
      return AssignmentHandlingInfo.nothingChanged();
    }
    
    if (moduleData.hasSystemPropertiesMapping() && moduleData.hasDataAssignments())
    {
      Tracer.warn("WARNING: Both DataAssignments and SystemPropertyMappings exist for module '" + moduleName
          + "'; SystemPropertyMappings will not be applied.");
    }

    AssignmentHandlingInfo assignmentHandlingInfo;
    // The data stream wrapper is created here, but this variant writes no changed stream anywhere;
    // only the returned info reflects the outcome.
    if (moduleData.hasDataAssignments())
    {
      //handle data transformations in the dataStream
      DataStreamWrapper dataStream = DataStreamWrapper.DataStreamWrapperFactory.createInstance(inputDataStream);
      
      assignmentHandlingInfo =  processDataAssignmentsInternal(moduleName, dataStream, moduleData.getDataAssignments(), 
          variableDefinitions, null, workflowSystemProperties, workflowData, tagName, AssignmentHandler.EXECUTION_MODE.AFTER_MODULE_EXECUTION);
    }
    else if (moduleData.hasSystemPropertiesMapping())
    {
      //for the old style of assignments
      //no first / last flags
      assignmentHandlingInfo = processOutputISStreamProperties(isStreamProperties, workflowSystemProperties, inputDataStream);
    }
    else
    {
      assignmentHandlingInfo = AssignmentHandlingInfo.nothingChanged(); 
    }

    // Rewound only on normal completion so the caller can read the module output again.
    if (inputDataStream != null)
    {
      inputDataStream.reset();
    }

    return assignmentHandlingInfo;
  }
  
  /**
   * @param moduleName
   * @param dataStream
   * @param assignments
   * @param variables
   * @param moduleProperties
   * @param workflowSystemProperties
   * @param workflowData
   * @param tagName
   * @param mode
   * 
   * @return
   * @throws VelnonexException
   */
  private static AssignmentHandlingInfo processDataAssignmentsInternal(String moduleName, DataStreamWrapper dataStream, 
      I_Assignments assignments, WorkflowVariableDefinitions variables,
      IBISPropertyHandler moduleProperties, IBISPropertyHandler workflowSystemProperties,
      WorkflowData workflowData, String tagName, AssignmentHandler.EXECUTION_MODE mode)
    throws VelnonexException
  {
    // Null and empty assignment sets are both treated as no change, and nothing is logged for the
    // empty case.
    if (assignments == null)
    {
      Tracer.debug("processDataAssignments(): assignments null");
      return AssignmentHandlingInfo.nothingChanged();
    }
    
    if (assignments.isEmpty())
    {
      return AssignmentHandlingInfo.nothingChanged();
    }
    
    // Before and after snapshots are built only when debug is on, because the property handlers'
    // string forms may be large.
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("processDataAssignments(): assignments: " + assignments);
      
      // Module properties are traced only before execution, since the after-execution callers pass
      // null.
      if (mode == AssignmentHandler.EXECUTION_MODE.BEFORE_MODULE_EXECUTION)
      {
        Tracer.debug("processDataAssignments(): moduleProperties before: " + moduleProperties);
      }
      
      Tracer.debug("processDataAssignments(): workflowSystemProperties before: " 
          + workflowSystemProperties);
    }
    
    // Bundles the stream and both property handlers so the handler can change them in place; the
    // returned info says which ones changed.
    AssignmentExecutionData executionData = new AssignmentExecutionData(dataStream, moduleProperties, workflowSystemProperties);

    // The parameters object also receives moduleProperties, so assignment evaluation can see the
    // module configuration even though it is also passed through executionData.
    AssignmentHandlerParams params = new AssignmentHandlerParamsImpl(moduleName, assignments, variables, workflowData, tagName, moduleProperties);
    AssignmentHandler handler = new AssignmentHandler(params, mode);
    AssignmentHandlingInfo info = handler.handleAssignments(assignments, executionData);
    
    if (Tracer.isDebugEnabled())
    {
      if (mode == AssignmentHandler.EXECUTION_MODE.BEFORE_MODULE_EXECUTION)
      {
        Tracer.debug("processDataAssignments(): moduleProperties after: " + moduleProperties);
      }

      Tracer.debug("processDataAssignments(): workflowSystemProperties after: " 
          + workflowSystemProperties);
    }
    
    return info;
  }
  
  /**
   * wsp_map = workflowSystemPropertiesMap
   * 
   * @param moduleName
   * @param inputStream
   * @param workflowSystemPropertiesMap
   * @param moduleProperties
   * @param workflowSystemProperties
   * @param isStreamProperties
   * @throws VelnonexException
   */
  private static AssignmentHandlingInfo processWorkflowSystemPropertyMappings(String moduleName, InputStream inputStream,
      Map workflowSystemPropertiesMap, 
      IBISPropertyHandler moduleProperties, 
      IBISPropertyHandler workflowSystemProperties,
      IBISPropertyHandler isStreamProperties)
    throws VelnonexException
  {
    // This path never alters the data stream, so this flag stays false; only the two property
    // flags can become true.
    boolean dataStreamChanged = false;
    boolean workflowSystemPropertiesChanged = false;
    boolean modulePropertiesChanged = false;
    
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("processWorkflowSystemPropertyMappings ... workflowSystemPropertiesMap.size()=" + 
          workflowSystemPropertiesMap.size() + ", workflowSystemProperties=" + workflowSystemProperties);
      Tracer.debug("processWorkflowSystemPropertyMappings ... moduleProperties=" + moduleProperties);
    }
    
    // A null or empty map returns all-false and does not set the oldPropertyMappingsUsed flag, so
    // the after pass then stores no output document.
    if ((workflowSystemPropertiesMap != null) && (!workflowSystemPropertiesMap.isEmpty()))
    {
      // Usage of old property mappings flag
      isStreamProperties.setProperty("oldPropertyMappingsUsed", "true");
      
      // The input document is parsed at most once, on the first D-type mapping; the stream can be
      // consumed only once.
      boolean documentIsParsed = false;
      Document documentFromStream = null;
      // Starts empty; it is replaced either by explicit namespaces from the special entry below or
      // by the prefixes found in the parsed document.
      Map namespaces = new HashMap(); //an empty map is set as default; will be overwritten by a set of namespaces

      // set namespaces ?
      boolean isSetNamespaces = false;
      // The reserved entry "is_system_namespacesMap" supplies explicit namespaces; when present
      // they win over the document's own prefixes. The entry is still visited by the loop below
      // like any other key.
      I_WorkflowSystemPropertyMapping wspm = (I_WorkflowSystemPropertyMapping) 
          workflowSystemPropertiesMap.get("is_system_namespacesMap");
      if (wspm != null)
      {
        Map ns = (Map) wspm.getNamespaces();
        if (ns != null)
        {
          namespaces = ns;
          isSetNamespaces = true;
        }
      }

      // Processed in the map's key order; later mappings see variables written or removed by
      // earlier ones in the same pass.
      for (Iterator it=workflowSystemPropertiesMap.keySet().iterator(); it.hasNext();)
      {
        I_WorkflowSystemPropertyMapping mapping = null;
        IBISProperty valueProperty = null;
        String value = "";
        String pType = "";
        String variable = "";
        String propName = (String) it.next();
        if (Tracer.isDebugEnabled())
        {
          Tracer.debug("Start proccesing WSP name=" + propName);
        }
        // Keys that map to null are skipped without a warning.
        mapping = (I_WorkflowSystemPropertyMapping) workflowSystemPropertiesMap.get(propName);
        if (mapping == null)
        {
          if (Tracer.isDebugEnabled())
          {
            Tracer.debug("Property mapping is null");
          }
          continue;
        }
        // Type "M" copies a module property, "P" reads a workflow variable, "D" evaluates an XPath
        // on the input document; any other type keeps the literal value as the variable content.
        pType = mapping.getType();
        value = mapping.getValue();
        variable = mapping.getSystemPropertyName();
        // Default content: the literal value stored under the target variable name; the type
        // branches below may replace it.
        if (variable != null && value != null)
        {
          valueProperty = new StringProperty(variable, value);
        }
        if (Tracer.isDebugEnabled())
        {
          Tracer.debug("WSP properties: type=" + pType + "; value=" + value + 
              "; variable=" + variable);
        }
        
        // For ISModuleInput, value names the variable whose document becomes the module input;
        // processInputISStreamProperties reads this entry afterwards.
        if (propName.equalsIgnoreCase("ISModuleInput"))
        {
          isStreamProperties.setProperty("ISModuleInputVariable", value);
          // Recorded so that the input variable is removed only after its document has been copied
          // to the module input.
          if (mapping.isRemoveVariable())
          {
            isStreamProperties.setProperty("RemoveSystemVariable", value);
          }
        }
        
        // Unlike ISModuleInput, the output variable name comes from getSystemPropertyName; the
        // after-execution pass stores the module output under it.
        if (propName.equalsIgnoreCase("ISModuleOutput"))
        {
          isStreamProperties.setProperty("ISModuleOutputVariable", variable);
        }

        // Only a warning: the mapping is still applied even when the module configuration does not
        // use the property.
        if (!moduleProperties.containsProperty(propName) &&
            !propName.startsWith("DefaultHiddenWSPName") &&
            !propName.equals("ISModuleInput") &&
            !propName.equals("ISModuleOutput"))
        {
           Tracer.warn("Property (" + propName + ") is not used in current module configuration !");
        }
        // If the module lacks the property, valueProperty keeps the literal value set above.
        if (pType.equals("M"))
        {
          if (moduleProperties.containsProperty(propName))
          {
            valueProperty = moduleProperties.get(propName).copy(variable);
          }
        }
        else if (pType.equals("P"))
        {
          // Here value names a workflow variable; for example, P with value "orderId" and variable
          // "x" copies orderId's string into module property propName and into variable "x".
          if (workflowSystemProperties.containsProperty(value))
          {
            IBISProperty WSPValue = workflowSystemProperties.get(value);
            if (Tracer.isDebugEnabled())
            {
              Tracer.debug("Overwrite module property (P): name=" + propName + " " +
                  "value=" + WSPValue);
            }
            // The module property receives only the string form, while the variable copy keeps the
            // original property type.
            moduleProperties.setProperty(propName, WSPValue.getStringValue());
            modulePropertiesChanged = true;
            valueProperty = WSPValue.copy(variable);
          }
          else
          {
            if (Tracer.isDebugEnabled())
            {
              Tracer.debug("System workflow property \"" + value + 
              "\" is not set. Default module property will be used");
            }
            // Missing workflow variable: fall back to the module's default value, or to an empty
            // string when there is none.
            if (moduleProperties.containsProperty(propName))
            {
              valueProperty = moduleProperties.get(propName).copy(variable);
            }
            else
            {
              valueProperty = new StringProperty(variable, "");
            }
          }
        }
        else if (pType.equals("D"))
        {
          // The flag is set before parsing, so a failed parse is not retried for later D mappings
          // and they all see a null document.
          if (!documentIsParsed)
          {
            try
            {
              documentIsParsed = true;
              NamespaceAware nsa = new NamespaceAware(inputStream);
              documentFromStream = nsa.getDocument();
              // Document prefixes are used only when the special namespaces entry did not provide
              // a map.
              if (!isSetNamespaces)
              {
                namespaces = nsa.getNamespacesByPrefix();
              }
            }
            catch (Exception e)
            {
              // Parse errors are logged and swallowed; the null document then makes this and every
              // later D mapping produce no variable value.
              Tracer.error("Can not parse document from input stream", e);
            }
          }
          String docValue = null;
          if (documentFromStream != null)
          {
            XPath xpath = null;
            try
            {
              // An XPath that cannot be compiled or evaluated aborts the whole mapping pass with
              // VariableMappingInvalidXpath; mappings after it are not applied.
              xpath = DocumentHelper.createXPath(value);
              xpath.setNamespaceURIs(namespaces);
            }
            catch (Throwable t)
            {
              if (Tracer.isDebugEnabled())
              {
                Tracer.debug("Can not init xpath (" + value + ") in WSP: ", t);
              }
              throw new VelnonexException("VariableMappingInvalidXpath", t);
            }
            try
            {
              docValue = xpath.valueOf(documentFromStream);
            }
            catch (Throwable t)
            {
              if (Tracer.isDebugEnabled())
              {
                Tracer.debug("Given xPath (" + value + ") in WSP is not valid", t);
              }
              throw new VelnonexException("VariableMappingInvalidXpath", t);
            }
            if (docValue != null)
            {
              // An empty result leaves the module property at its configured value, but the target
              // variable is still set to the empty string below.
              if (!docValue.equals(""))
              {
                if (Tracer.isDebugEnabled())
                {
                  Tracer.debug("Overwrite module property (D): name=" + propName + " "
                      + "value=" + docValue);
                }
                moduleProperties.setProperty(propName, docValue);
                modulePropertiesChanged = true;
              }
              else
              {
                if (Tracer.isDebugEnabled())
                {
                  Tracer.debug("Does not overwrite module property (D): name=" + propName + " " + "value is empty");
                }
              }
              valueProperty = new StringProperty(variable, docValue);
            }
            else 
            {
              if (Tracer.isDebugEnabled())
              {
                Tracer.debug("Could not overwrite module property (D): name=" + propName + " value=null");
              }
            }
          }
          else
          {
            if (Tracer.isDebugEnabled())
            {
              Tracer.debug("Can not set module property \"" + propName + 
              "\" value from data stream. Documnent is null");
            }
            // Without a document the variable receives nothing, overriding the literal default set
            // earlier.
            valueProperty = null;
          }
        }
        // Only mappings flagged to set a system property write valueProperty; an existing variable
        // of the same name is overwritten.
        if (mapping.isSystemPropertySet())
        {
          if (workflowSystemProperties.containsProperty(variable))
          {
            if (Tracer.isDebugEnabled())
            {
              Tracer.warn("System workflow property \"" + variable + 
              "\" is allready set. The old value \"" + workflowSystemProperties.
              get(variable).getStringValueForTrace() + "\" will be overwriten");
            }
          }
          // A null valueProperty, from a missing document or a null XPath result, leaves any
          // existing variable untouched.
          if (valueProperty != null)
          {
            if (Tracer.isDebugEnabled())
            {
              Tracer.debug("Setting new wsp: name=" + variable + " value=" +
                  valueProperty.getStringValueForTrace());
            }
            workflowSystemProperties.setProperty(valueProperty);
            workflowSystemPropertiesChanged = true;
          }
          else
          {
            if (Tracer.isDebugEnabled())
            {
              Tracer.debug("System workflow property \"" + variable + "\" was not set. Value is null"); 
            }
          }
        }
        // P mappings flagged for removal delete the source variable after its value has been
        // copied.
        if (mapping.isRemoveVariable() && pType.equals("P"))
        {
          if (workflowSystemProperties.containsProperty(value))
          {
            // ISModuleInput is excluded here because processInputISStreamProperties removes that
            // variable only after copying its document.
            if (!"ISModuleInput".equalsIgnoreCase(propName))
            {
              Tracer.debug("Remove wsp: name=" + value);
              workflowSystemProperties.removeProperty(value);
              workflowSystemPropertiesChanged = true;
            }
          }
        }
      }
    }
    
    // Reports which property handlers changed; the data stream flag is always false on this path.
    return new AssignmentHandlingInfo(dataStreamChanged, workflowSystemPropertiesChanged, modulePropertiesChanged);
  }

  /**
   * Copies the document held by the ISModuleInput variable into fosiDoc, then removes that
   * variable when removal was requested; fosiDoc is always closed before returning.
   */
  private static void processInputISStreamProperties(IBISPropertyHandler isStreamProperties, 
      IBISPropertyHandler workflowSystemProperties, OutputStream fosiDoc)
  {
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("processISStreamProperties: isStreamProperties=" + isStreamProperties);
    }
    String inputStreamVariable = isStreamProperties.getProperty("ISModuleInputVariable");
    try
    {
      // Null or empty ISModuleInputVariable means no input redirection; nothing is copied or
      // removed.
      if ((inputStreamVariable != null) && (!inputStreamVariable.equalsIgnoreCase("")))
      {
        if (Tracer.isDebugEnabled())
        {
          Tracer.debug("processISStreamProperties: read ISModuleInput from variable '" + 
          inputStreamVariable + "'");
        }
        IBISProperty propertyTmp = workflowSystemProperties.get(inputStreamVariable);
        if (propertyTmp != null)
        {
          // Only properties whose getType() is exactly InternalDocumentProperty are copied; any
          // other type is only logged.
          if (propertyTmp.getType().equals(InternalDocumentProperty.class))
          {
            try
            {
              InternalDocumentProperty iDocProp = (InternalDocumentProperty) propertyTmp;
              // Copy failures are logged and swallowed, so the module may run with an empty or
              // partial input stream.
              IBISPluginStreamUtils.readStream(iDocProp.getInputStream(), fosiDoc);
              iDocProp = null;
            }
            catch (Exception ex)
            {
              Tracer.error("processISStreamProperties: exception-1 ignored ", ex);
            }
          }
          else
          {
            if (Tracer.isDebugEnabled())
            {
              Tracer.debug("processISStreamProperties: propertyTmp " +
                 "!instanceof InternalDocumentProperty");
            }
          }
        }
        else
        {
          if (Tracer.isDebugEnabled())
          {
            Tracer.debug("processISStreamProperties: propertyTmp==null");
          }
        }
        String removeVariable = isStreamProperties.getProperty("RemoveSystemVariable");
        // Removal happens only when RemoveSystemVariable names this same variable, and it runs
        // even if the copy failed or the variable was missing.
        if (inputStreamVariable.equals(removeVariable))
        {
          if (Tracer.isDebugEnabled())
          {
            Tracer.debug("processISStreamProperties: remove variable: " + inputStreamVariable);
          }
          workflowSystemProperties.removeProperty(inputStreamVariable);
          // The request is consumed so a later call on the same handler does not remove the
          // variable again.
          isStreamProperties.removeProperty("RemoveSystemVariable");
        }
      }
      else
      {
        if (Tracer.isDebugEnabled())
        {
          Tracer.debug("processISStreamProperties: ISModuleInput is not set");
        }
      }
    }
    finally
    {
      // Closes the caller's stream here; callers must not write to it afterwards.
      IOUtils.closeQuietly(fosiDoc);
    }
  }
  
  /**
   * File-based twin of the method above: the document variable is written into moduleInputFileName
   * instead of a caller-supplied stream.
   */
  private static void processInputISStreamProperties(IBISPropertyHandler isStreamProperties, 
      IBISPropertyHandler workflowSystemProperties, String moduleInputFileName)
  {
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("processISStreamProperties: moduleInputFileName=" + moduleInputFileName + ", isStreamProperties=" + isStreamProperties);
    }
    
    // With a null file name nothing is written and no requested variable removal takes place.
    if (moduleInputFileName != null)
    {
      String inputStreamVariable = isStreamProperties.getProperty("ISModuleInputVariable");
      if ((inputStreamVariable != null) && (!inputStreamVariable.equalsIgnoreCase("")))
      {
        if (Tracer.isDebugEnabled())
        {
          Tracer.debug("processISStreamProperties: read ISModuleInput from variable '" + 
          inputStreamVariable + "'");
        }
        IBISProperty propertyTmp = workflowSystemProperties.get(inputStreamVariable);
        if (propertyTmp != null)
        {
          if (propertyTmp.getType().equals(InternalDocumentProperty.class))
          {
            OutputStream fosiDoc = null;
            try
            {
              // FileOutputStream creates or truncates the file, so the document replaces the
              // module's original input file contents.
              fosiDoc = new FileOutputStream(moduleInputFileName);
              InternalDocumentProperty iDocProp = (InternalDocumentProperty) propertyTmp;
              IBISPluginStreamUtils.readStream(iDocProp.getInputStream(), fosiDoc);
            }
            catch (Exception ex)
            {
              Tracer.error("processISStreamProperties: exception-1 ignored ", ex);
            }
            finally
            {
              IOUtils.closeQuietly(fosiDoc);
            }

          }
          else
          {
            if (Tracer.isDebugEnabled())
            {
              Tracer.debug("processISStreamProperties: propertyTmp " +
                 "!instanceof InternalDocumentProperty");
            }
          }
        }
        else
        {
          if (Tracer.isDebugEnabled())
          {
            Tracer.debug("processISStreamProperties: propertyTmp==null");
          }
        }
        String removeVariable = isStreamProperties.getProperty("RemoveSystemVariable");
        if (inputStreamVariable.equals(removeVariable))
        {
          if (Tracer.isDebugEnabled())
          {
            Tracer.debug("processISStreamProperties: remove variable: " + inputStreamVariable);
          }
          workflowSystemProperties.removeProperty(inputStreamVariable);
          isStreamProperties.removeProperty("RemoveSystemVariable");
        }
      }
      else
      {
        if (Tracer.isDebugEnabled())
        {
          Tracer.debug("processISStreamProperties: ISModuleInput is not set");
        }
      }
    }
  }

  /**
   * After execution, stores the module output stream as an InternalDocumentProperty under the
   * ISModuleOutput variable recorded in the before pass.
   */
  private static AssignmentHandlingInfo processOutputISStreamProperties(IBISPropertyHandler isStreamProperties, 
      IBISPropertyHandler workflowSystemProperties, InputStream inputStream)
  {
    boolean workflowSystemPropertiesChanged = false;
    
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("processISStreamProperties: isStreamProperties=" + isStreamProperties);
    }
    // A null stream, for example after a failed open, or a null handler leaves the variables
    // unchanged.
    if ((inputStream != null) && (isStreamProperties != null))
    {
      String outputStreamVariable = isStreamProperties.getProperty("ISModuleOutputVariable");
      if ((outputStreamVariable != null) && (!outputStreamVariable.equalsIgnoreCase("")))
      {
        if (Tracer.isDebugEnabled())
        {
          Tracer.debug("processISStreamProperties: write ISModuleOutput to=" + outputStreamVariable);
        }
        // Stores the output only when the before pass processed a non-empty old mapping set and
        // set oldPropertyMappingsUsed.
        if (isStreamProperties.getProperty("oldPropertyMappingsUsed") != null)
        {
          try
          {
            InternalDocumentProperty iDocProp = 
                new InternalDocumentProperty(outputStreamVariable, inputStream);
            workflowSystemProperties.setProperty(iDocProp);
            workflowSystemPropertiesChanged = true;
            iDocProp = null;
          }
          catch (Exception ex)
          {
            // Failures are logged and swallowed; the change flag then stays false.
            Tracer.error("processISStreamProperties: exception-2 ignored ", ex);
          }
        }
      }
      else
      {
        if (Tracer.isDebugEnabled())
        {
          Tracer.debug("processISStreamProperties: ISModuleOutput is not set");
        }
      }
    }
    
    // The data stream and module properties are never changed here, so only the variable flag can
    // be true.
    return new AssignmentHandlingInfo(false, workflowSystemPropertiesChanged, false);
  }
  
}
