/*
 * Edits a source that reads the process's output data stream. It uses the XPath field and the
 * content type and encoding combo boxes inherited from the data-stream base class. showData copies
 * a FromOutputDataStream into those controls. getCurrentFromData writes the controls back into
 * that same object, or builds one if none was shown, so repeated calls update one object in place.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments.panels.from;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.EditAssignmentPanel;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.from.FromOutputDataStream;

/**
 * This panel handles assignment sources of type "Process's Output DataStream".
 */
public class FromOutputDataStreamPanel extends AbstractAssignmentFromDataStreamPanel implements AssignmentSourcePanel {

  private static final long serialVersionUID = 1L;
  private FromOutputDataStream fromODS;
  /**
   * Key under which the base class caches sample XML for this kind of source.
   */
  static final String sampleXmlCachingID = "##OutputDataStream";
  
  @Override
  protected String getSampleXmlCachingID() {
    return sampleXmlCachingID;
  }
  

  public FromOutputDataStreamPanel(EditAssignmentPanel parent) {
    super(parent, I_SingleAssignment.From.Type.OUTPUT_DATASTREAM,
        BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Type.OutputDataStream"));
  }


  @Override
  public void clearData() {
    fromODS = null;
    xPathField.setText("");
    contentTypeComboBox.setSelectedIndex(0);
    contentEncodingComboBox.setSelectedItem("UTF-8");
    // Runs after the combo boxes are reset so the base class can refresh whatever depends on the
    // selected content type.
    contentTypeChanged();
  }

  @Override
  public I_SingleAssignment.From getCurrentFromData() {
    // update XPath
    String xPath = getSelectedContentType().equals("text/xml") ? xPathField.getText() : "";
    // The XPath only applies to text/xml; any other type stores an empty string, e.g. text/plain
    // gives "".
    if (fromODS != null) {
      fromODS.setXPath(xPath);
      fromODS.setContentType(getSelectedContentType());
    } else {
      fromODS = new FromOutputDataStream(xPath, getSelectedContentType());
    }
    
    // The encoding is written only for text/plain; for other types the object keeps whatever
    // encoding it already had.
    if (fromODS.getContentType().equals("text/plain")) {
      fromODS.setContentEncoding(contentEncodingComboBox.getSelectedItem().toString());
    }
    
    return fromODS;
  }

  @Override
  public void showData(I_SingleAssignment.From from) {
    fromODS = (FromOutputDataStream) from;

    setContentType(fromODS.getContentType());
    // An unset XPath leaves the field's current text unchanged rather than clearing it.
    if (StringUtil.isSet(fromODS.getXPath())) {
      xPathField.setText(fromODS.getXPath());
    }
    
    // set content encoding for plain text
    if (fromODS.getContentType().equals("text/plain")) {
      contentEncodingComboBox.setSelectedItem(fromODS.getContentEncoding());
    }
    
  }

  @Override
  protected boolean isFromUninitialized() {
    // True from construction or clearData until showData or getCurrentFromData assigns the source.
    return fromODS==null;
  }

}
