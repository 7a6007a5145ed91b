/*
 * Displays the target side of an assignment test result, using the same two-card layout as the
 * source side: an XML value view and an info or error text area. showValue checks in this order: a
 * source exception leaves the target blank, a target exception shows in red, and a masked source
 * shows a placeholder once target data exists. Otherwise the target's own value is shown. Input
 * data stream targets read the execution data's stream, first as XML and then as text in the
 * target's content encoding. Other targets show the result property, where a missing property
 * counts as an error unless the source is a null value.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments.panels;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.panels.CardLayoutPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.xmltree.MimeTypes;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.AssignmentTestResultValue;
import com.velnonex.ibis.server.utils.assignments.AssignmentExecutionData;
import com.velnonex.ibis.server.utils.assignments.DataStreamWrapper;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment.From;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment.To;
import com.velnonex.ibis.utils.workflow.assignments.to.ToInputDataStream;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

import org.dom4j.Document;

public class AssignmentTestResultTargetValuePanel extends IBISJPanel {

  private static final long serialVersionUID = 1L;
  private static final String XMLPANEL_CARD = "XMLPanel";
  private static final String INFOPANEL_CARD = "InfoPanel";

  private static final int MINIMUM_HEIGHT = 85;

  private CardLayoutPanel contentPanel;
  private XmlPanel xmlPanel;
  private IBISJTextArea infoTextArea;

  public AssignmentTestResultTargetValuePanel() {
    super(new BorderLayout());
    initPanel();
  }

  private void initPanel() {
    String title = BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.TargetResult");
    Border etchedBorder = BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), BorderFactory.createEmptyBorder(5, 5, 5, 5));
    Border titledBorder = BorderFactory.createTitledBorder(etchedBorder, title);
    setBorder(titledBorder);

    contentPanel = new CardLayoutPanel();

    xmlPanel = new XmlPanel("");
    xmlPanel.setMinimumSize(new Dimension(0, MINIMUM_HEIGHT));
    xmlPanel.setEditable(false);
    xmlPanel.setNeuItemEnable(false);
    xmlPanel.setEditableItemEnable(false);
    xmlPanel.setOpenItemEnable(false);
    xmlPanel.setGenerateSchemaTemplateItemEnable(false);
    contentPanel.addCard(xmlPanel, XMLPANEL_CARD);

    infoTextArea = IBISComponentFactory.createTextArea().withName("Info");
    infoTextArea.setEditable(false);
    infoTextArea.setBackground(contentPanel.getBackground());
    infoTextArea.setLineWrap(true);
    infoTextArea.setWrapStyleWord(true);
    contentPanel.addCard(new JScrollPane(infoTextArea), INFOPANEL_CARD);

    add(contentPanel, BorderLayout.CENTER);
  }

  public void clear() {
    showEmptyInfoString();
  }

  public void showValue(AssignmentTestResultValue testValue, I_SingleAssignment.To assignmentTo, I_SingleAssignment.From assignmentFrom) {
    // When the source failed, the target side stays blank rather than repeating the source error.
    if (testValue.containsSourceException()) {
      showEmptyInfoString();
    } else if (testValue.containsTargetException()) {
      showException(testValue.getTargetException());
    } else if (testValue.getTargetData() != null
        && AssignmentTestResultSourceValuePanel.isPasswordValue(testValue.getSourceValue(), assignmentFrom)) {
      // A value that the source panel masks is masked here too, whatever the target's own type.
      showPasswordValue();
    } else {
      // This flag lets showPropertyValue treat a missing result property as expected when the
      // source assigns a null value.
      boolean isFromNullValue = assignmentFrom.getType() == From.Type.NULL_VALUE;
      showValue(testValue.getTargetResultProperty(), testValue.getTargetData(), assignmentTo, isFromNullValue);
    }
  }

  private void showValue(IBISProperty targetResultProperty, AssignmentExecutionData executionData, To assignmentTo, boolean isFromNullValue) {
    // Without execution data there is nothing to show, so the blank info card is used.
    if (executionData == null) {
      showEmptyInfoString();
    } else {
      infoTextArea.setText("");
      xmlPanel.clear();
      if (assignmentTo.getType() == I_SingleAssignment.To.Type.INPUT_DATASTREAM) {
        // The cast is only reached once the type has been checked as INPUT_DATASTREAM. The
        // encoding is used only if the stream has to be read as text.
        String encoding = ((ToInputDataStream) assignmentTo).getContentEncoding();
        showDataStreamContent(executionData.getDataStream(), encoding);
      } else {
        showPropertyValue(targetResultProperty, isFromNullValue);
      }
    }
  }

  private void showDataStreamContent(DataStreamWrapper ds, String encoding) {
    // The caller has already cleared the XML panel, so an empty stream shows an empty XML card.
    if (ds.isEmpty()) {
      contentPanel.showCard(XMLPANEL_CARD);
    } else {
      // The stream is parsed as an XML document first, and if that throws, it is read as a string
      // using the given encoding. If the string read also throws, no card is switched, so the card
      // visible before stays shown over the cleared XML panel.
      try {
        Document doc = ds.getDocumentValue();
        xmlPanel.setDocument(doc);
        contentPanel.showCard(XMLPANEL_CARD);
      } catch (VelnonexException e) {
        try {
          xmlPanel.setData(ds.getStringValue(encoding), MimeTypes.textMimeType);
          contentPanel.showCard(XMLPANEL_CARD);
        } catch (VelnonexException e1) {
          //on exception, nothing to do
        }
      }
    }
  }

  private void showPropertyValue(IBISProperty property, boolean isFromNullValue) {
    if (property == null) {
      // For example, a NULL_VALUE source with no result property shows a blank card. Any other
      // source shows the localized "property not found" message in red.
      if (isFromNullValue) {
        showEmptyInfoString();
      } else {
        showErrorString(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.TargetResult.ErrorPropertyNotFound"));
      }
      return;
    }

    // XML document properties are rendered as a document in the XML panel. Every other property is
    // shown as plain text through its display value.
    if (property instanceof XMLDocumentProperty) {
      XMLDocumentProperty xmlProperty = (XMLDocumentProperty) property;
      xmlPanel.setDocument(xmlProperty.documentValue());
    } else {
      xmlPanel.setData(property.getDisplayValue(), MimeTypes.textMimeType);
    }
    contentPanel.showCard(XMLPANEL_CARD);
  }

  private void showPasswordValue() {
    infoTextArea.setText("");
    xmlPanel.clear();
    // The same fixed placeholder as on the source side, whatever the target value is.
    xmlPanel.setData("******", MimeTypes.textMimeType);
    contentPanel.showCard(XMLPANEL_CARD);
  }

  private void showEmptyInfoString() {
    xmlPanel.clear();
    // Restores the default text colour, because showErrorString sets the text area red.
    infoTextArea.setForeground(UIManager.getColor("TextField.foreground"));
    setInfoTextAreaText("");
    contentPanel.showCard(INFOPANEL_CARD);
  }

  private void showException(VelnonexException e) {
    showErrorString(BasePanel.getLangString("Error") + ": " + e.getShortMessage());
  }

  private void showErrorString(String errorString) {
    xmlPanel.clear();
    infoTextArea.setForeground(Color.RED);
    setInfoTextAreaText(errorString);
    contentPanel.showCard(INFOPANEL_CARD);
  }

  private void setInfoTextAreaText(String text) {
    infoTextArea.setText(text);
    // Putting the caret at position 0 makes the text area open at the start of the message.
    infoTextArea.setSelectionStart(0);
    infoTextArea.setSelectionEnd(0);
  }

}
