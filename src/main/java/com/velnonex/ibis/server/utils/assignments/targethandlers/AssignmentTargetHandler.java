/*
 * Declares the one operation that writes an assignment's source value into a target, plus a
 * factory that chooses the handler class from the target's declared type.
 */
package com.velnonex.ibis.server.utils.assignments.targethandlers;

import com.velnonex.ibis.server.utils.assignments.AssignmentExecutionData;
import com.velnonex.ibis.server.utils.assignments.AssignmentHandlerParams;
import com.velnonex.ibis.server.utils.assignments.AssignmentSourceValue;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.to.ToInputDataStream;
import com.velnonex.ibis.utils.workflow.assignments.to.ToModuleProperty;
import com.velnonex.ibis.utils.workflow.assignments.to.ToOutputDataStream;
import com.velnonex.ibis.utils.workflow.assignments.to.ToPartnerLink;
import com.velnonex.ibis.utils.workflow.assignments.to.ToVariable;
import com.velnonex.ibis.utils.workflow.assignments.to.ToWorkflowInputVariable;

public interface AssignmentTargetHandler {
  /**
   * AbstractAssignmentTargetHandler makes this method final: it runs the subclass's own assignment
   * step, then removes the workflow properties of any variable that the source value marks for
   * deletion.
   */
  public void assignValueToTarget(AssignmentSourceValue assignmentSourceValue) throws VelnonexException;
  
  public static class Factory {
    public static AssignmentTargetHandler getInstance(I_SingleAssignment.To to, AssignmentHandlerParams params, AssignmentExecutionData executionData) {
      // Each cast assumes that to.getType() matches the runtime class of to, so a mismatch throws
      // ClassCastException here. Any type without a case returns null, which callers have to
      // handle.
      switch (to.getType()) {
        case VARIABLE:
          return new ToVariableHandler((ToVariable)to, params, executionData);
        case MODULE_PROPERTY:
          return new ToModulePropertyHandler((ToModuleProperty)to, params, executionData);
        case INPUT_DATASTREAM:
          return new ToInputDataStreamHandler((ToInputDataStream)to, params, executionData);
        case PARTNERLINK:
          return new ToPartnerLinkHandler((ToPartnerLink)to, params, executionData);
        case WORKFLOW_INPUT_VARIABLE:
          return new ToWorkflowInputVariableHandler((ToWorkflowInputVariable)to, params, executionData);
        case OUTPUT_DATASTREAM:
          return new ToOutputStreamHandler((ToOutputDataStream)to, params, executionData);
        default:
          return null;
      }
    }      
  }
}
