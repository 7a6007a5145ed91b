/*
 * Displays the source side of an assignment test result in a card layout with two cards: a
 * read-only XML panel for values and a wrapping text area for notes and errors. showValue picks
 * exactly one outcome in a fixed order: a module output note, a red source error, a masked
 * placeholder, or the actual value. Each display path clears the other card's content before it
 * switches cards, so stale content never sits behind the visible card. The static password check
 * is shared with the target side so that both sides mask the same values.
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
import com.velnonex.ibis.server.utils.assignments.AssignmentSourceValue;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment.From;
import com.velnonex.ibis.utils.workflow.assignments.from.FromStaticValue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

public class AssignmentTestResultSourceValuePanel extends IBISJPanel {
  private static final long serialVersionUID = 1L;
  private static final String XMLPANEL_CARD = "XMLPanel";
  private static final String INFOPANEL_CARD = "InfoPanel";

  /**
   * Applied only to the XML panel, so the value view keeps at least 85 pixels of height.
   */
  private static final int MINIMUM_HEIGHT = 85;

  private CardLayoutPanel contentPanel;
  private XmlPanel xmlPanel;
  private IBISJTextArea infoTextArea;

  public AssignmentTestResultSourceValuePanel() {
    super(new BorderLayout());
    initPanel();
  }

  private void initPanel() {
    String title = BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.SourceResult");
    // A lowered etched frame with 5 pixels of inner padding is wrapped in a titled border that
    // carries the localized title.
    Border etchedBorder = BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), BorderFactory.createEmptyBorder(5, 5, 5, 5));
    Border titledBorder = BorderFactory.createTitledBorder(etchedBorder, title);
    setBorder(titledBorder);

    contentPanel = new CardLayoutPanel();

    xmlPanel = new XmlPanel("");
    xmlPanel.setMinimumSize(new Dimension(0, MINIMUM_HEIGHT));
    // These calls turn off editing and the XML panel's item actions, so the panel serves only as a
    // viewer.
    xmlPanel.setEditable(false);
    xmlPanel.setNeuItemEnable(false);
    xmlPanel.setEditableItemEnable(false);
    xmlPanel.setOpenItemEnable(false);
    xmlPanel.setGenerateSchemaTemplateItemEnable(false);
    contentPanel.addCard(xmlPanel, XMLPANEL_CARD);

    infoTextArea = IBISComponentFactory.createTextArea().withName("Info");
    infoTextArea.setEditable(false);
    // Matching the container background makes the read-only text area look like a message rather
    // than an input field.
    infoTextArea.setBackground(contentPanel.getBackground());
    infoTextArea.setLineWrap(true);
    infoTextArea.setWrapStyleWord(true);
    contentPanel.addCard(new JScrollPane(infoTextArea), INFOPANEL_CARD);

    add(contentPanel, BorderLayout.CENTER);
  }

  public void showValue(AssignmentTestResultValue testValue, I_SingleAssignment.From from) {
    // The output data stream check comes first, so that source type always gets its note, even
    // when the test also recorded a source exception. The password check runs before the plain
    // value so that a masked value never reaches the XML panel.
    if (from.getType() == I_SingleAssignment.From.Type.OUTPUT_DATASTREAM) {
      showInfoString(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.SourceResult.ModuleOutput"));
    } else if (testValue.containsSourceException()) {
      showException(testValue.getSourceException());
    } else if (isPasswordValue(testValue.getSourceValue(), from)) {
      showPasswordValue();
    } else {
      showValue(testValue.getSourceValue());
    }
  }

  /**
   * Clearing shows the info card with empty text in the default colour and empties the XML panel.
   */
  public void clear() {
    showInfoString("");
  }

  /**
   * Returns true when a source value exists and either its property value must be masked or the
   * from part is a static value flagged as a password or masked string. A null source value always
   * gives false. The cast is only reached once the type has been checked as STATIC_VALUE.
   */
  static boolean isPasswordValue(AssignmentSourceValue assignmentSourceValue, From from) {
    if (assignmentSourceValue != null) {
      if (PropertyHelper.isPropertyValueToBeMasked(assignmentSourceValue.getPropertyValue())) {
        return true;
      } else {
        return from.getType() == From.Type.STATIC_VALUE && ((FromStaticValue) from).isPasswordOrMaskedString();
      }
    }
    return false;
  }

  private void showPasswordValue() {
    infoTextArea.setText("");
    xmlPanel.clear();
    // The placeholder is the same fixed six asterisks for every value, so the real value's length
    // does not show.
    xmlPanel.setData("******", MimeTypes.textMimeType);
    contentPanel.showCard(XMLPANEL_CARD);
  }

  private void showValue(AssignmentSourceValue assignmentSourceValue) {
    if (assignmentSourceValue == null) {
      // Assignment Document is null, no message at the moment
      showInfoString("");
    } else {
      infoTextArea.setText("");
      xmlPanel.clear();
      // Binary data stream content is never rendered. The info card shows a localized note
      // instead.
      if (assignmentSourceValue.isUseDataStreamBinaryData()) {
        showInfoString(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.SourceResult.BinaryDataStream"));
      } else {
        // The value comes from the document first, then from the property's display value, then
        // from the plain string. If all three are null, the cleared XML card is shown empty.
        if (assignmentSourceValue.getDocumentValue() != null) {
          xmlPanel.setDocument(assignmentSourceValue.getDocumentValue());
        } else if (assignmentSourceValue.getPropertyValue() != null) {
          xmlPanel.setData(assignmentSourceValue.getPropertyValue().getDisplayValue(), MimeTypes.textMimeType);
        } else if (assignmentSourceValue.getStringValue() != null) {
          xmlPanel.setData(assignmentSourceValue.getStringValue(), MimeTypes.textMimeType);
        }
        contentPanel.showCard(XMLPANEL_CARD);
      }
    }
  }

  private void showInfoString(String infoString) {
    xmlPanel.clear();
    // Resets the text colour to the look-and-feel default, because an earlier error message may
    // have left it red.
    infoTextArea.setForeground(UIManager.getColor("TextField.foreground"));
    setInfoTextAreaText(infoString);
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
    // Putting the selection and caret at position 0 makes the text area open at the start of the
    // text.
    infoTextArea.setSelectionStart(0);
    infoTextArea.setSelectionEnd(0);
  }
}
