/*
 * Runs a list of assignments in test mode one after another and keeps one result per assignment,
 * where each result's target data becomes the source data of the next. updateTestResults(index)
 * discards results from that index on and recomputes them, reusing the stored results before it;
 * once one assignment fails, every later one gets an error result that points to it. Callers set
 * the initial execution data and the assignment list, then update, then read through
 * getResultData, getEndResultData and getExecutionDataOnSourceSide. Execution data is deep-copied
 * before each executed assignment, and writes to the input data stream go to per-instance temp
 * files that clearResults deletes. AssignmentHandlerParamsImpl adapts AssignmentParams for the
 * handler.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments;

import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.workflowtool.assignments.tables.AssignmentsOverviewTableRow;
import com.velnonex.ibis.server.utils.assignments.AssignmentExecutionData;
import com.velnonex.ibis.server.utils.assignments.AssignmentHandler;
import com.velnonex.ibis.server.utils.assignments.AssignmentHandlerParams;
import com.velnonex.ibis.server.utils.assignments.AssignmentSourceValue;
import com.velnonex.ibis.server.utils.assignments.DataStreamUtil;
import com.velnonex.ibis.server.utils.assignments.DataStreamWrapper;
import com.velnonex.ibis.server.utils.assignments.sourcehandlers.AssignmentSourceHandler;
import com.velnonex.ibis.server.utils.assignments.targethandlers.AssignmentTargetHandler;
import com.velnonex.ibis.server.utils.assignments.targethandlers.ToWorkflowInputVariableHandler;
import com.velnonex.ibis.utils.DeepCopy;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.assignments.I_Assignments;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.to.ToModuleProperty;
import com.velnonex.ibis.utils.workflow.assignments.to.ToPartnerLink;
import com.velnonex.ibis.utils.workflow.assignments.to.ToVariable;
import com.velnonex.ibis.utils.workflow.assignments.to.ToWorkflowInputVariable;
import com.velnonex.ibis.utils.workflow.partnerlink.WorkflowPartnerLinks;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.validation.Schema;

/**
 * Assignments Test results manager
 *
 */
public class AssignmentTestResultManager {

   private static final IBISTracer TRACER = IBISTracer.getTracer(AssignmentTestResultManager.class);

   private final AssignmentHandlerParams assignmentHandlerParams;
   /**
    * Entry i is the result of assignment i in assignmentsList; the list only ever holds a leading
    * run of the assignments.
    */
   private final List<AssignmentTestResultValue> results = new ArrayList<AssignmentTestResultValue>();
   private final WFCMappingParams wfcMappingParams;
   /**
    * Source data of the first assignment, and the end result when no results exist.
    */
   private AssignmentExecutionData initialExecutionData;
   /**
    * Starts as an empty list, so updateTestResults returns after clearing until a real list is
    * set.
    */
   private List<I_SingleAssignment> assignmentsList = Collections.emptyList();
   /**
    * Created lazily and reused, so every empty fallback returns the same instance.
    */
   private AssignmentExecutionData emptyExecutionData;

   public AssignmentTestResultManager(AssignmentParams params) {
      assignmentHandlerParams = new AssignmentHandlerParamsImpl(params);
      wfcMappingParams = params.getWfcMappingParams();
   }

   protected AssignmentHandlerParams getAssignmentHandlerParams() {
      return assignmentHandlerParams;
   }

   public void setInitialExecutionData(AssignmentExecutionData initialExecutionData) {
      this.initialExecutionData = initialExecutionData;
   }

   /**
    * The list is kept by reference, not copied; indexes passed to updateTestResults and
    * getResultData refer to it.
    */
   public void setAssignmentsList(List<? extends I_SingleAssignment> list) {
      this.assignmentsList = (List<I_SingleAssignment>) list;
   }

   public void updateTestResults() {
      updateTestResults(0);
   }

   public void updateTestResults(final int assignmentIndex) {
      // Example: updateTestResults(3) with no stored results restarts at 0, because assignment 3
      // needs the target data of assignment 2.
      if (assignmentIndex > 0 && results.isEmpty()) {
         //no previous results available -> compute all results from the start
         updateTestResults(0);
         return;
      }
      TRACER.debug("updateTestResults() (from index " + assignmentIndex + "; number of assignments: " + assignmentsList.size() + ")");

      // Results before the start index stay and supply the source data for the recomputation.
      clearResultsFromIndex(assignmentIndex);

      if (assignmentsList.isEmpty()) {
         return;
      }

      // Source data for the start index, walking back past assignments that pass data through
      // unchanged.
      AssignmentExecutionData executionDataToUse = getExecutionDataForAssignmentIndex(assignmentIndex);
      AssignmentHandler handler = createAssignmentHandler();
      // An error already stored before the start index still turns every recomputed result into an
      // error result.
      int assignmentWithErrorIndex = getIndexOfAssignmentWithErrorResult();

      for (int i = assignmentIndex; i < assignmentsList.size(); i++) {

         final I_SingleAssignment assignment = assignmentsList.get(i);
         final AssignmentTestResultValue resultWrapper;
         // Once an error is known no more assignments run; each later result carries an error that
         // refers to the failing one.
         if (assignmentWithErrorIndex > -1) {
            resultWrapper = createResultWrapperForPreviousError(assignmentWithErrorIndex);
         } else if (isTransientAssignment(assignment)
            || WFCInOutVariableMappingsSupport.isWFCOutputVarMappingAssignment(assignment)
            || !handler.assignmentIsMatchingExecutionMode(assignment)) {

            //--> use the execution data without change (that's why we can leave out the copy here, too)
            resultWrapper = new AssignmentTestResultValue();
            // The result holds the very object it received, so the next assignment starts from the
            // same data this one was given.
            resultWrapper.setTargetData(executionDataToUse);

         } else if (WFCInOutVariableMappingsSupport.isFromWFInputVariableDefaultValueAssignment(assignment)) {
            // A default-value mapping does not run the handler; its result is built from the
            // linked variable's default and the data passes through.
            resultWrapper = getAssignmentTestResultForWFInputVarDefaultValue(((ToWorkflowInputVariable)
                  assignment.getTo()).getName());
            resultWrapper.setTargetData(executionDataToUse);
         } else {
            // The copy keeps this assignment's changes away from the data stored as the previous
            // result's target; executionDataToUse then carries them on to the next assignment.
            executionDataToUse = createAssignmentExecutionDataCopy(executionDataToUse, assignment);
            resultWrapper = executeAssignment(assignment, executionDataToUse, handler);
         }

         // For input-variable mappings, the displayed target value is rebuilt from the hidden
         // property in the workflow system properties. This is done only when the source
         // and target succeeded.
         if (WFCInOutVariableMappingsSupport.isWFCInputVarMappingAssignment(assignment)
               && !WFCInOutVariableMappingsSupport.isFromWFInputVariableDefaultValueAssignment(assignment)
               && !resultWrapper.containsException()) {
            // A failure here sets a target exception, which the check below then records as the
            // first error.
            adaptResultToContainLinkedWFInputVariableValue(resultWrapper,
                  ((ToWorkflowInputVariable) assignment.getTo()).getName());
         }
         // Inserting at i keeps each result at its assignment's index; this relies on results
         // holding exactly i entries at this point.
         results.add(i, resultWrapper);
         // Only the first failing index is kept; later failures do not replace it.
         if (resultWrapper.containsException() && assignmentWithErrorIndex == -1) {
            //-> remember first assignment with exception and use error result for all following assignments
            assignmentWithErrorIndex = i;
         }
      }
   }

   /**
    * With no linked definition or no default value the result gets a source exception and no
    * target data. The default is copied, so changes to the result cannot reach the definition, and
    * the same copy serves as both source value and target result.
    */
   private AssignmentTestResultValue getAssignmentTestResultForWFInputVarDefaultValue(String workflowInputVariableName) {
      AssignmentTestResultValue resultWrapper = new AssignmentTestResultValue();
      WorkflowVariableDefinition linkedWFInputVarDef = getLinkedWFInputVariableDefinition(workflowInputVariableName);
      IBISProperty defaultValue = linkedWFInputVarDef != null ? linkedWFInputVarDef.getDefaultValue() : null;

      if (defaultValue == null) {
         resultWrapper.setSourceException(new VelnonexException("Internal error: Default value could not be determined"));
         return resultWrapper;
      }

      IBISProperty defaultValueCopy = defaultValue.copy();

      AssignmentSourceValue sourceValue = new AssignmentSourceValue();
      sourceValue.setPropertyValue(defaultValueCopy);
      resultWrapper.setSourceValue(sourceValue);
      resultWrapper.setTargetResultProperty(defaultValueCopy);
      return resultWrapper;
   }

   /**
    * A missing linked definition or a failed rebuild from the hidden property is stored as a
    * target exception, replacing the successful target result.
    */
   private void adaptResultToContainLinkedWFInputVariableValue(AssignmentTestResultValue testValue,
            String wfInputVariableName) {
      VariableDefinition linkedWFInputVariable = getLinkedWFInputVariableDefinition(wfInputVariableName);

      if (linkedWFInputVariable == null) {
         testValue.setTargetException(new VelnonexException("Internal error: No definition found for target variable " + wfInputVariableName));
         return;
      }
      try {
         final IBISProperty targetResultProperty = ToWorkflowInputVariableHandler.createTargetVariablePropertyFromHiddenValueProperty(
               testValue.getTargetData().getWorkflowSystemProperties(), linkedWFInputVariable);
         testValue.setTargetResultProperty(targetResultProperty);
      } catch (VelnonexException e) {
         testValue.setTargetException(e);
      }
   }

   private WorkflowVariableDefinition getLinkedWFInputVariableDefinition(String wfInputVariableName) {
      // Returns null without mapping params; callers turn that null into an internal-error
      // exception.
      if (wfcMappingParams == null) {
         TRACER.warn("getLinkedWFInputVariableDefinition: WfcMappingParams are null");
         return null;
      }
      return (WorkflowVariableDefinition) wfcMappingParams
            .getLinkedWorkflowVariableDefinitions()
            .getVariableDefinition(wfInputVariableName);
   }

   /**
    * Always before-module-execution mode, so assignments for other modes fail the match check in
    * updateTestResults and pass data through.
    */
   protected AssignmentHandler createAssignmentHandler() {
      return new AssignmentHandler(assignmentHandlerParams, AssignmentHandler.EXECUTION_MODE.BEFORE_MODULE_EXECUTION);
   }

   private boolean isTransientAssignment(I_SingleAssignment assignment) {
      // Only overview-table rows marked transient count; other assignment types are never
      // transient.
      return assignment instanceof AssignmentsOverviewTableRow
            && ((AssignmentsOverviewTableRow) assignment).isTransient();
   }

   public void clearResults() {
      results.clear();
      // remove all data files out of UserTmp which might have been used by the AssignmentTestResultManager
      String tmpFilesPrefix = "ad_" + hashCode() + "_";
      File tmpDir = new File(WorkSpace.getDirectoryUserTmp());
      String[] tmpFiles = tmpDir.list(new TempFilesFilter(tmpFilesPrefix));
      // File.list returns null when the directory does not exist or cannot be read; there is then
      // nothing to delete.
      if (tmpFiles == null) {
         return;
      }
      for (String fileName : tmpFiles) {
         File tmpFile = new File(WorkSpace.getDirectoryUserTmp() + fileName);
         try {
            Files.delete(tmpFile.toPath());
         } catch (IOException e) {
            // A file that cannot be deleted is logged and the loop continues with the rest.
            TRACER.warn("Unable to delete :" + e.getMessage());
         }
      }
   }

   private static class TempFilesFilter implements FilenameFilter {
      private final String tmpFilesPrefix;

      public TempFilesFilter(String tmpFilesPrefix) {
         this.tmpFilesPrefix = tmpFilesPrefix;
      }

      @Override
      public boolean accept(File dir, String name) {
         return name.startsWith(tmpFilesPrefix);
      }
   }

   private void clearResultsFromIndex(int index) {
      // Otherwise entries are removed from the end until the size equals index; if the size is
      // already at or below index nothing is removed.
      if (index == 0) {
         results.clear();
      } else {
         while (results.size() > index) {
            results.remove(results.size() - 1);
         }
      }
   }

   private int getIndexOfAssignmentWithErrorResult() {
      // Scans from the start, so the earliest failing result is found.
      for (int i = 0; i < results.size(); i++) {
         if (results.get(i).containsException()) {
            return i;
         }
      }
      return -1;
   }

   private AssignmentTestResultValue executeAssignment(
         I_SingleAssignment assignment,
         AssignmentExecutionData executionData,
         AssignmentHandler handler) {

      if (TRACER.isDebugEnabled()) {
         TRACER.debug("executeAssignment(): handling assignment: " + assignment);
      }

      AssignmentTestResultValue resultWrapper = new AssignmentTestResultValue();

      try {
         // A VelnonexException is stored as is and any other exception is wrapped; either way the
         // target is not attempted and the target data stays unset.
         AssignmentSourceHandler srcHandler = handler.getSourceHandler(assignment, executionData);
         resultWrapper.setSourceValue(srcHandler.getSourceValue());
      } catch (VelnonexException e) {
         resultWrapper.setSourceException(e);
      } catch (Exception e) {
         //wrapping unexpected exception into VelnonexException
         TRACER.debug("executeAssignment(): UncaughtException", e);
         resultWrapper.setSourceException(new VelnonexException("UncaughtException", e));
      }

      if (!resultWrapper.containsSourceException()) {
         // An empty source value assigns nothing, and the data passes through to the next
         // assignment.
         if (!resultWrapper.getSourceValue().isEmpty()) {
            AssignmentTargetHandler targetHandler = handler.getTargetHandler(assignment, executionData);
            try {
               AssignmentSourceValue sourceValue = resultWrapper.getSourceValue();
               // A source value with a document is replaced by a copy when
               // isCopyOfDocumentValueNeeded is false, so the target does not receive the instance
               // kept in the result.
               if (sourceValue.getDocumentValue() != null
                     && !sourceValue.isCopyOfDocumentValueNeeded()) {
                  sourceValue = sourceValue.createCopy();
               }
               targetHandler.assignValueToTarget(sourceValue);
               // The target value is read back from the execution data after the assignment has
               // changed it.
               resultWrapper.setTargetResultProperty(
                     getTargetResultProperty(executionData, assignment.getTo()));
               resultWrapper.setTargetData(executionData);
            } catch (VelnonexException e) {
               // The target data stays unset; later assignments then get error results through the
               // first-error rule.
               TRACER.debug("", e);
               resultWrapper.setTargetException(e);
            }
         } else {
            resultWrapper.setTargetData(executionData);
         }
      }
      return resultWrapper;
   }

   /**
    * The "*" module property name yields all module properties wrapped in a MapProperty. Variables
    * are read from the workflow system properties by name, and partner links under a hidden
    * prefixed name. Any other target type gives null.
    */
   protected IBISProperty getTargetResultProperty(AssignmentExecutionData executionData, I_SingleAssignment.To assignmentTo) {
      IBISProperty targetResultProperty = null;
      switch (assignmentTo.getType()) {
         case MODULE_PROPERTY: {
            String modulePropertyName = ((ToModuleProperty) assignmentTo).getName();
            if ("*".equals(modulePropertyName)) {
               targetResultProperty = new MapProperty(executionData.getModuleProperties().getPropertyArray());
            } else {
               targetResultProperty = executionData.getModuleProperties().get(modulePropertyName);
            }
            break;
         }
         case VARIABLE: {
            String variableName = ((ToVariable) assignmentTo).getName();
            targetResultProperty = executionData.getWorkflowSystemProperties().get(variableName);
            break;
         }
         case PARTNERLINK: {
            String partnerLinkName = ((ToPartnerLink) assignmentTo).getPartnerLink();
            String propertyName = "_hidden_overridePartnerLink_" + partnerLinkName;
            targetResultProperty = executionData.getWorkflowSystemProperties().get(propertyName);
            break;
         }
         default:
            break;
      }

      return targetResultProperty;
   }

   private AssignmentExecutionData createAssignmentExecutionDataCopy(AssignmentExecutionData executionData, I_SingleAssignment assignment) {
      AssignmentExecutionData copy = DeepCopy.copy(executionData);
      if (assignmentChangesDataStream(assignment)) {
         // Example: manager hash 123 and assignment hash 456 give ad_123_456 in the user temp
         // directory; the "ad_123_" part is what clearResults matches.
         String newDataStreamFileName = WorkSpace.getDirectoryUserTmp() + "ad_" + this.hashCode() + "_" + assignment.hashCode();
         try {
            DataStreamWrapper newDataStreamWrapper = DataStreamUtil.createFileBasedCopy(executionData.getDataStream(), newDataStreamFileName);
            copy.setDataStream(newDataStreamWrapper);
         } catch (VelnonexException e) {
            // On failure the error is only logged and the copy keeps the data stream it got from
            // the deep copy.
            TRACER.error("error creating datastream copy", e);
         }
      }

      return copy;
   }

   private boolean assignmentChangesDataStream(I_SingleAssignment assignment) {
      return assignment.getToType() == I_SingleAssignment.To.Type.INPUT_DATASTREAM;
   }

   private AssignmentTestResultValue createResultWrapperForPreviousError(int assignmentWithErrorIndex) {
      AssignmentTestResultValue resultWrapper = new AssignmentTestResultValue();
      AssignmentTestResultValue previousResultWithError = results.get(assignmentWithErrorIndex);
      VelnonexException previousError;
      // The source exception wins when present; the index passed on is one-based, so a failure at
      // index 2 is reported as 3.
      if (previousResultWithError.containsSourceException()) {
         previousError = previousResultWithError.getSourceException();
      } else {
         previousError = previousResultWithError.getTargetException();
      }
      resultWrapper.setSourceException(new VelnonexException("VariableMappingErrorInCopyWithIndex", previousError,
            "" + (assignmentWithErrorIndex + 1)));
      return resultWrapper;
   }

   public AssignmentTestResultValue getResultData(int assignmentIndex) {
      // An index past the stored results gets a fresh result with both exceptions set, so callers
      // can tell that no data exists.
      if (assignmentIndex >= results.size()) {
         AssignmentTestResultValue emptyResult = new AssignmentTestResultValue();
         emptyResult.setSourceException(new VelnonexException("no result data available"));
         emptyResult.setTargetException(new VelnonexException("no result data available"));
         return emptyResult;
      }
      return results.get(assignmentIndex);
   }

   public AssignmentTestResultValue getEndResultData() {
      if (results.isEmpty()) {
         AssignmentTestResultValue resultValue = new AssignmentTestResultValue();
         // With no results the end data is the initial data, which is null if it was never set.
         resultValue.setTargetData(initialExecutionData);
         return resultValue;
      }
      return results.get(results.size() - 1);
   }

   private AssignmentExecutionData getExecutionDataForAssignmentIndex(int assignmentIndex) {
      // Index 0 and indexes past the list go straight to the source-side lookup.
      if (assignmentIndex == 0 || assignmentIndex >= assignmentsList.size()) {
         return getExecutionDataOnSourceSide(assignmentIndex);
      }

      I_SingleAssignment previousAssignment = assignmentsList.get(assignmentIndex - 1);
      // Example: start index 3 with assignment 2 transient resolves for index 2; if assignment 1
      // is normal, that gives the target data of result 1.
      if (isTransientAssignment(previousAssignment) || AssignmentHandler.isAfterModuleModeAssignment(previousAssignment)) {
         return getExecutionDataForAssignmentIndex(assignmentIndex - 1);
      }

      return getExecutionDataOnSourceSide(assignmentIndex);
   }

   /**
    * Returns the assignment data on the source side of the {@link I_SingleAssignment
    * assignment} with the given index.
    *
    * @param assignmentIndex the index of the assignment to return the source side assignment data for
    * @return the assignment data on the source side of the assignment
    */
   public AssignmentExecutionData getExecutionDataOnSourceSide(int assignmentIndex) {
      AssignmentExecutionData executionData = null;
      // Index 0 gives the initial data and indexes up to results.size give the previous result's
      // target data; anything else, or a null target, falls back to the shared empty data.
      if (assignmentIndex == 0) {
         executionData = initialExecutionData;
      } else if (assignmentIndex <= results.size()) {
         executionData = results.get(assignmentIndex - 1).getTargetData();
      }
      if (executionData == null) {
         executionData = getEmptyExecutionData();
      }
      return executionData;
   }

   public boolean isResultAvailable() {
      return !results.isEmpty();
   }

   public AssignmentExecutionData getEmptyExecutionData() {
      if (emptyExecutionData == null) {
         emptyExecutionData = new AssignmentExecutionData();
      }
      return emptyExecutionData;
   }

   /**
    * Reads through to AssignmentParams on each call. Without a workflow it supplies defaults: an
    * empty workflow name, new empty partner links, XPath "1.0" and a null tag.
    */
   static class AssignmentHandlerParamsImpl implements AssignmentHandlerParams {

      private final AssignmentParams assignmentParams;

      public AssignmentHandlerParamsImpl(AssignmentParams params) {
         assignmentParams = params;
      }

      @Override
      public I_Assignments getAssignments() {
         return assignmentParams.getAssignments();
      }

      @Override
      public String getModuleName() {
         return assignmentParams.getModuleName();
      }

      @Override
      public String getWorkflowName() {
         if (assignmentParams.getWorkflow() == null) {
            return "";
         }
         return assignmentParams.getWorkflow().getName();
      }

      @Override
      public WorkflowPartnerLinks getPartnerLinks() {
         if (assignmentParams.getWorkflow() == null) {
            return new WorkflowPartnerLinks();
         }
         return assignmentParams.getWorkflow().getPartnerLinks();
      }

      @Override
      public Schema getValidationSchema() throws VelnonexException {
         return assignmentParams.getValidationSchema();
      }

      @Override
      public VariableDefinitions getVariables() {
         return assignmentParams.getVariables();
      }

      @Override
      public String getXPathVersion() {
         if (assignmentParams.getWorkflow() == null) {
            return "1.0";
         }
         return assignmentParams.getWorkflow().getXPathVersion();
      }

      @Override
      public String getTagName() {
         if (assignmentParams.getWorkflow() == null) {
            return null;
         }
         return assignmentParams.getWorkflow().getTag();
      }
   }
}
