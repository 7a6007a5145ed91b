/*
 * Edits the "no target" assignment option, which has no fields: it only keeps or creates a
 * ToNothing object for the parent panel. With nothing to show or disable, showData just stores the
 * passed target and setReadOnly does nothing. Its schema base type is xsd:anyType, so any value
 * type counts as fitting.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments.panels.to;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.AbstractAssignmentSourceOrTargetPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.EditAssignmentPanel;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.to.ToNothing;

import javax.xml.namespace.QName;

public class ToNothingPanel extends AbstractAssignmentSourceOrTargetPanel implements AssignmentTargetPanel {

  private static final long serialVersionUID = 1L;
  
  /**
   * The target from showData, kept so getCurrentToData returns the same instance; null after
   * clearData.
   */
  private ToNothing toNothing;

  //----------------------------------------------------------------------------------------------------
  
  /**
   * Konstruktor
   * @param parentPanel
   */
  public ToNothingPanel(EditAssignmentPanel  parentPanel) {
    super(parentPanel, I_SingleAssignment.To.Type.NOTHING, BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Type.Nothing"));  
  }

  //----------------------------------------------------------------------------------------------------
  
  @Override
  public void clearData() {
    // Only the object is dropped; there are no controls to reset.
    toNothing = null;
  }

  //----------------------------------------------------------------------------------------------------
  
  @Override
  public I_SingleAssignment.To getCurrentToData() {
    // A new ToNothing is created lazily when none was shown or after clearData.
    if (toNothing == null) {
      toNothing = new ToNothing();
    }

    //NOTHING to do here. Nothing to set.
    
    return toNothing;
  }

  //----------------------------------------------------------------------------------------------------
  
  @Override
  public void showData(I_SingleAssignment.To to) {
    // The cast requires a ToNothing target; any other To type throws ClassCastException.
    toNothing = (ToNothing)to;
    
    //NOTHING to do here. Nothing to be shown.
  }

  //----------------------------------------------------------------------------------------------------
  
  @Override
  public void setReadOnly() {
  }
  
  //----------------------------------------------------------------------------------------------------
  //XPATH
  //----------------------------------------------------------------------------------------------------
  
  @Override
  public QName getSchemaBaseType() {
    return XsdConstants.QNAME_XSD_ANYTYPE; //NOTHING can handle everything
  }
  
}
