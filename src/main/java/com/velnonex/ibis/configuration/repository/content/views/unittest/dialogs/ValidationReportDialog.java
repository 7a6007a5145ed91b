/*
 * Shows one validation report in an info dialog. The constructor keeps the report file name and
 * builds the dialog, whose input pane is a result panel with an empty title. setReport then fills
 * that panel from the report's owning document, expands the result tree and uses the file name as
 * the title.
 */
package com.velnonex.ibis.configuration.repository.content.views.unittest.dialogs;

import com.velnonex.ibis.configuration.ui.dialog.AbstractInfoDialog;

import java.awt.Component;

import javax.swing.JComponent;

import org.dom4j.Element;

@SuppressWarnings("serial")
public class ValidationReportDialog extends AbstractInfoDialog {

  private UnitTestResultPanel fResultPanel;
  private String fReportFileName;

  public ValidationReportDialog(Component parent, String reportFileName) {
    super(parent);
    fReportFileName = reportFileName;
    buildDialog();
  }

  @Override
  protected JComponent createInputPane() {
    fResultPanel = new UnitTestResultPanel("");
    return fResultPanel;
  }

  @Override
  public String getComponentName() {
    return "ValidationReport";
  }

  @Override
  protected String getDialogDescription() {
    return getLangString("ValidationReportDialog.Description");
  }

  @Override
  protected String getDialogTitle() {
    return getLangString("ValidationReportDialog.Title");
  }

  @Override
  protected JComponent getFirstFocusComponent() {
    return fResultPanel;
  }

  public void setReport(Element report) {
    // The panel receives the whole owning document, so its counts come from that document's root
    // element rather than from this element alone.
    fResultPanel.setReportDocument(report.getDocument());
    fResultPanel.expandTree();
    // Set after the document is loaded, this replaces the empty title given when the panel was
    // created.
    fResultPanel.setReportTitle(fReportFileName);
  }

}
