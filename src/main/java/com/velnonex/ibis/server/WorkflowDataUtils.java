/*
 * Migrates a WorkflowData in place: the XSLT stylesheets of its variable assignments are rewritten
 * by XSLTPropertyConverter, its namespace entries in frames, module assignments and module
 * properties are handed to XPathPropertyConverter, and its XPath version is set.
 * updateWorkflowData runs these three steps in that order on the same object, and no copy is made.
 */
package com.velnonex.ibis.server;

import com.velnonex.ibis.plugins.xslt.XSLTPropertyConverter;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.from.FromXslt;

import java.util.ArrayList;
import java.util.List;

public class WorkflowDataUtils {
  private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);

  /**
   * Forbidden - this is a utility class
   */
  private WorkflowDataUtils() {
  }

  // Updates the XSLT stylesheet content of variable assignments in every module
  public static void updateWorkflowDataVariableAssignment(WorkflowData wData) {
    // Each module's assignment list is rebuilt and set back even when nothing changed, and the
    // original order is kept.
    for (WorkflowModuleData wfModuleData : wData.getModuleList()) {
      List<I_SingleAssignment> assignmentList =
          wfModuleData.getDataAssignments().getAssignmentList();
      List<I_SingleAssignment> updatedAssignment = new ArrayList<>();
      for (I_SingleAssignment assignment : assignmentList) {
        // Only XSLT-sourced assignments are touched, and the cast to FromXslt below relies on this
        // type check.
        if (assignment.getFromType().equals(I_SingleAssignment.From.Type.XSLT)) {
          String stylesheetContent = ((FromXslt) assignment.getFrom()).getStylesheetContent();
          // An empty or unset stylesheet is left as it is and only logged as a warning.
          if (StringUtil.isSet(stylesheetContent)) {
            Tracer.debug("Updating variable assignment's for module : "
                + wfModuleData.getModuleNameAndId() + " under the workflow : "
                + wData.getWorkflowNameObject());
            ((FromXslt) assignment.getFrom())
                .setStylesheetContent(XSLTPropertyConverter.getUpdatedXsltStyleSheetValue(stylesheetContent));
          } else {
            Tracer.warn("Unable to update variable assignment's for module : "
                + wfModuleData.getModuleNameAndId() + " under workflow : "
                + wData.getWorkflowNameObject());
          }
        }
        // Every assignment, changed or not, is carried into the new list, so none is dropped.
        updatedAssignment.add(assignment);
      }
      wfModuleData.getDataAssignments().setAssignmentList(updatedAssignment);
    }
  }

  /**
   * Conversion and setting of Xpath property
   * for Workflow data
   * 
   * @param wData
   */
  public static void updateWorkflowDataForXpath(WorkflowData wData) {
    // Frames are handled once per workflow, while assignments and properties are handled per
    // module.
    XPathPropertyConverter.updateWorkflowFrames(wData);
    for (WorkflowModuleData wfModuleData : wData.getModuleList()) {
      XPathPropertyConverter.updateWorkflowVariableAssignment(wfModuleData);
      XPathPropertyConverter.updateWorkflowModules(wfModuleData);
    }
  }

  /**
   * To update workflow data for xpath version
   * 
   * @param workflowData
   */
  private static void updateWorkflowDataForXpathVersion(WorkflowData workflowData) {
    XPathPropertyConverter.updateWorkflowXpathVersion(workflowData);
  }

  /**
   * Entry point that rewrites stylesheets first, then namespace prefixes, then the version, all by
   * changing the given workflowData.
   */
  public static void updateWorkflowData(WorkflowData workflowData) {
    updateWorkflowDataVariableAssignment(workflowData);
    updateWorkflowDataForXpath(workflowData);
    updateWorkflowDataForXpathVersion(workflowData);
  }

}
