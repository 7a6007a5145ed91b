/*
 * Edits an assignment source that carries no value, so the panel has no input controls and only
 * holds one FromNullValue object. showData stores the given source and clearData drops it.
 * getCurrentFromData returns the stored object, or lazily creates a fresh one, so callers get a
 * non-null source even if nothing was shown. The schema type it reports is xsd anyType.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments.panels.from;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.AbstractAssignmentPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.AbstractAssignmentSourceOrTargetPanel;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.from.FromNullValue;

import javax.xml.namespace.QName;

/**
 * This panel holds a source of type "null value".
 */
public class FromNullValuePanel extends AbstractAssignmentSourceOrTargetPanel implements AssignmentSourcePanel {

  private static final long serialVersionUID = 1L;
  
  /**
   * Null after construction or clearData, until showData or getCurrentFromData sets it.
   */
  private FromNullValue fromNV;


  public FromNullValuePanel(AbstractAssignmentPanel parent) {
    super(parent, I_SingleAssignment.From.Type.NULL_VALUE,
        BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Type.NullValue"));
  }

  @Override
  public void clearData() {
    fromNV = null;
  }

  @Override
  public I_SingleAssignment.From getCurrentFromData() {
    if (fromNV==null) {
      fromNV = new FromNullValue();
    }
    return fromNV;
  }

  @Override
  public void showData(I_SingleAssignment.From from) {
    // The cast throws ClassCastException for any other source type, so only null-value sources may
    // be passed here.
    fromNV = (FromNullValue) from;
  }

  @Override
  public void setReadOnly() {
    // nothing to do
  }

  @Override
  public QName getSchemaBaseType() {
    return XsdConstants.QNAME_XSD_ANYTYPE;
  }

}
