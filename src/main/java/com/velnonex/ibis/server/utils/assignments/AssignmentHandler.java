/*
 * Runs the single assignments of an assignment container against an execution data object, in one
 * of two passes chosen when the handler is built. handleAssignments filters each assignment by
 * pass, skip flag and input-variable mapping check. handleSingleAssignment then reads a value
 * through a source handler and, if the value is not empty, writes it through a target handler;
 * factories pick both handlers from the assignment's from and to parts. The result reports which
 * of the data stream, workflow system properties and module properties changed. Static helpers
 * classify property types, detect data stream writes and copy document namespaces into the
 * assignments.
 */
package com.velnonex.ibis.server.utils.assignments;

import com.velnonex.ibis.configuration.workflowtool.bpd.mapping.BPDTemplateMappingExecutionData;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.utils.assignments.sourcehandlers.AssignmentSourceHandler;
import com.velnonex.ibis.server.utils.assignments.sourcehandlers.AssignmentSourceParams;
import com.velnonex.ibis.server.utils.assignments.targethandlers.AssignmentTargetHandler;
import com.velnonex.ibis.server.utils.assignments.targethandlers.ToModulePropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.AS2KeyStoreProperty;
import com.velnonex.ibis.utils.property.type.AnyProperty;
import com.velnonex.ibis.utils.property.type.ExternalDocumentProperty;
import com.velnonex.ibis.utils.property.type.HTTPConnectorTrustStoreProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.KeyStoreProperty;
import com.velnonex.ibis.utils.property.type.LanguagesProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.MaskedStringProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.RepositoryLinkProperty;
import com.velnonex.ibis.utils.property.type.StringListProperty;
import com.velnonex.ibis.utils.property.type.X509Property;
import com.velnonex.ibis.utils.workflow.assignments.I_Assignments;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;

import java.util.Map;

/**
 * This class handles all {@link I_SingleAssignment}s of a given {@link I_Assignments}
 * container that match the selected execution mode.
 */
public class AssignmentHandler {

  /**
   * Defines the execution modes for the AssignmentHandler. <br>
   * If {@link EXECUTION_MODE#BEFORE_MODULE_EXECUTION} is selected then all
   * assignments are executed but if there are any {@link I_SingleAssignment}
   * with sourceType 'dataStream' (see {@link I_SingleAssignment}.getFromType())
   * they are ignored.<br>
   * If {@link EXECUTION_MODE#AFTER_MODULE_EXECUTION} is selected then ONLY
   * {@link I_SingleAssignment}s with sourceType 'dataStream' get executed.
   */
  public enum EXECUTION_MODE {
    BEFORE_MODULE_EXECUTION,
    AFTER_MODULE_EXECUTION
  }

  private static final IBISTracer Tracer = IBISTracer.getTracer(AssignmentHandler.class);
  /**
   * Shared by every source and target handler this instance creates, and visible to subclasses.
   */
  protected final AssignmentHandlerParams params;
  /**
   * Fixed for the life of the instance, so the before and after passes need two separate handlers.
   */
  private final EXECUTION_MODE mode;


  public AssignmentHandler(AssignmentHandlerParams params, EXECUTION_MODE mode) {
    this.params = params;
    this.mode = mode;
  }


  public AssignmentHandlingInfo handleAssignments(I_Assignments assignments, AssignmentExecutionData executionData) throws VelnonexException {
    // A new handler is made on each call, bound to the controller's workflow engine; it is only
    // used to check each assignment's mapping against the module properties.
    InputVariableHandler inputVariableHandler = new InputVariableHandler(IBISController.getInstance().getWorkflowEngine());

    for (I_SingleAssignment assignment : assignments.getAssignmentList()) {
      // The && chain short-circuits, so isValidMapping only runs for assignments that match the
      // mode and are not skipped. An exception from handleSingleAssignment ends the loop, and
      // later assignments are not run.
      if (assignmentIsMatchingExecutionMode(assignment)
            && !assignment.isSkipAssignment()
            && inputVariableHandler.isValidMapping(assignment, executionData.getModuleProperties()))
      {
        handleSingleAssignment(assignment, executionData);
      }
    }

    // Read from the execution data after the loop, so the flags also include any change recorded
    // on it before this call.
    return new AssignmentHandlingInfo(executionData.getDataStream().isChanged(),
                                      executionData.isWorkflowSystemPropertiesChanged(),
                                      executionData.isModulePropertiesChanged());
  }


  /**
   * Returns true exactly when the assignment's pass matches the mode: after-module assignments
   * only in AFTER_MODULE_EXECUTION, and all others only in BEFORE_MODULE_EXECUTION.
   */
  public boolean assignmentIsMatchingExecutionMode(I_SingleAssignment assignment) {
    if (isAfterModuleModeAssignment(assignment)
          && (mode == EXECUTION_MODE.BEFORE_MODULE_EXECUTION))
    {
      return false;
    }
    if (!isAfterModuleModeAssignment(assignment)
          && (mode == EXECUTION_MODE.AFTER_MODULE_EXECUTION))
    {
      return false;
    }
    return true;
  }


  /**
   * An assignment belongs to the after pass when it reads the output data stream, or when it
   * writes a null value into the output data stream. For example, a NULL_VALUE to
   * OUTPUT_DATASTREAM assignment runs after the module, while NULL_VALUE to INPUT_DATASTREAM runs
   * before it.
   */
  public static boolean isAfterModuleModeAssignment(I_SingleAssignment assignment) {
    return assignment.getFromType() == I_SingleAssignment.From.Type.OUTPUT_DATASTREAM
              || (assignment.getFromType() == I_SingleAssignment.From.Type.NULL_VALUE
                    && assignment.getToType() == I_SingleAssignment.To.Type.OUTPUT_DATASTREAM);
  }

  
  public void handleSingleAssignment(I_SingleAssignment assignment, AssignmentExecutionData executionData) throws VelnonexException {
    
    if (Tracer.isDebugEnabled()) Tracer.debug("processDataAssignments(): # handling assignment: " + assignment);
    
    AssignmentSourceHandler srcHandler = getSourceHandler(assignment, executionData);
    // The source is read before any target handler is built, so an empty source never creates one.
    AssignmentSourceValue assignmentSourceValue = srcHandler.getSourceValue();

    // A property whose value is null counts as empty and is skipped, but a set-null request is not
    // empty and still reaches the target.
    if (!assignmentSourceValue.isEmpty()) {

      AssignmentTargetHandler targetHandler = getTargetHandler(assignment, executionData);
      targetHandler.assignValueToTarget(assignmentSourceValue);

      // multilanguage support
      if (targetHandler instanceof ToModulePropertyHandler && executionData instanceof BPDTemplateMappingExecutionData) {
        ((ToModulePropertyHandler) targetHandler).assignMultilanguageToGivenTargetModuleProperty(executionData);        
      }      
    }
  }


  public AssignmentSourceHandler getSourceHandler(I_SingleAssignment assignment, AssignmentExecutionData executionData) {
    AssignmentSourceParams sourceParams = new AssignmentSourceParams(params, assignment);
    return AssignmentSourceHandler.Factory.getInstance(assignment.getFrom(), sourceParams, executionData);
  }


  public AssignmentTargetHandler getTargetHandler(I_SingleAssignment assignment, AssignmentExecutionData executionData) {
    return AssignmentTargetHandler.Factory.getInstance(assignment.getTo(), params, executionData);
  }


  /**
   * Does the given {@link IBISProperty} have a special value which can not simply be serialized?
   *
   * @param moduleProperty {@link IBISProperty} to check
   * @return boolean
   */
  public static boolean isPropertyWithSpecialValue(IBISProperty moduleProperty) {
    // Uses instanceof, so subclasses of these types also match and a null property yields false.
    return moduleProperty instanceof MapProperty
        || moduleProperty instanceof ListProperty
        || moduleProperty instanceof KeyStoreProperty
        || moduleProperty instanceof X509Property
        || moduleProperty instanceof ExternalDocumentProperty
        || moduleProperty instanceof HTTPConnectorTrustStoreProperty
        || moduleProperty instanceof AS2KeyStoreProperty
        || moduleProperty instanceof LanguagesProperty
        || moduleProperty instanceof RepositoryLinkProperty
        || moduleProperty instanceof StringListProperty;
  }


  /**
   * Is Assignment from serialized property (e.g "myPorperty.myMapEntryKey") enabled
   * 
   * @param moduleProperty for which needs to be checked
   * @return {@link Boolean} true if assignment is enabled, false otherwise
   */
  public static boolean isPropertyWithAssignmentFromSerializedPropertyEnabled(IBISProperty moduleProperty) {
    // Every type accepted by isPropertyWithSpecialValue is accepted here too, plus password,
    // masked string and any properties; null yields false.
    return isPropertyWithSpecialValue(moduleProperty)
              || moduleProperty instanceof PasswordProperty
              || moduleProperty instanceof MaskedStringProperty
              || moduleProperty instanceof AnyProperty;
  }


  /**
   * Does the given assignments contain assignments that modifies the dataStream?
   * @param assignments The assignments to check
   * @return boolean
   */
  public static boolean isAssignmentsWithDataStreamModification(I_Assignments assignments) {
    // Only INPUT_DATASTREAM targets count; writes to the output data stream do not. The loop stops
    // at the first match and returns false for an empty list.
    for (I_SingleAssignment assignment : assignments.getAssignmentList()) {
      if (assignment.getToType() == I_SingleAssignment.To.Type.INPUT_DATASTREAM) {
        return true;
      }
    }
    return false;
  }


  public static void adoptDataStreamDocumentNamespaces(DataStreamWrapper dataStream, I_Assignments assignments, String xPathVersion) {
    // The early return relies on the wrapper's own flag, which this method does not set.
    if (dataStream.isDocumentNamespacesAlreadyFetched()) {
      return;
    }
    Map<String, String> assignmentsNamespaces = assignments.getNamespaces();
    // Prefixes already in the assignments keep their URI, and the document only fills gaps. For
    // example, assignments {ns=A} and document {ns=B, x=C} give {ns=A, x=C}. The map is filled in
    // place, so the result is seen only through the map that getNamespaces() returns.
    for (Map.Entry<String, String> nsEntry : dataStream.getDocumentNamespaces().entrySet()) {
      String prefix = nsEntry.getKey();
      // With XPath version 1.0, the fn prefix bound to the XPath functions namespace is not
      // copied; any other URI for fn, or any other version, is copied as usual.
      if (!assignmentsNamespaces.containsKey(prefix)
          && !("1.0".equals(xPathVersion) && prefix.equals("fn") && "http://www.w3.org/2005/xpath-functions".equals(nsEntry.getValue()))) {
        assignmentsNamespaces.put(prefix, nsEntry.getValue());
      }
    }
  }

}
