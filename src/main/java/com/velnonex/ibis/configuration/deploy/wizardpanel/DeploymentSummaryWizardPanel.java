/*
 * Last deployment wizard step: it reads the protocol stored under
 * CompareSystemWizardPanel.RESULT_DETAILS in the wizard model, adds it to DeploymentReportPanel's
 * report collection and reloads the list on screen. Cancel is hidden and Finish is shown.
 */
package com.velnonex.ibis.configuration.deploy.wizardpanel;

import com.velnonex.ibis.configuration.deploy.DeploymentReportPanel;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.protocol.WizardProtocol;

import java.awt.BorderLayout;

public class DeploymentSummaryWizardPanel extends DefaultWizardBasePanel {

  public static final String DEPLOYMENT_SUMMARY_PANEL = "DeploySummary";

  DeploymentReportPanel deployReportPanel;

  @Override
  protected void initializePanel() {
    this.setLayout(new BorderLayout());
    deployReportPanel = new DeploymentReportPanel();
    this.addCentered(deployReportPanel);
  }

  @Override
  protected void prepareComponents() {
    // When nothing was stored under that key, report stays null and null is passed to addReport.
    IBISProperty reportProperty = this.getModel().get(CompareSystemWizardPanel.RESULT_DETAILS);
    WizardProtocol report = null;
    if (reportProperty != null) {
      report = (WizardProtocol) reportProperty.getValue();
    }
    // addReport is called on the class, not on deployReportPanel, so reloadReportList is needed
    // for the panel to pick up the new entry.
    DeploymentReportPanel.addReport(report);
    deployReportPanel.reloadReportList();

    this.getNavigator().getCancelButton().setVisible(false);
    this.getNavigator().getFinishButton().setVisible(true);

  }

  @Override
  public String getTitle() {
      return BasePanel.getLangString("ReportDialog.Title");
  }

  @Override
  public String getDescription() {
      return BasePanel.getLangString("ReportDialog.Description");
  }

  /**
   * The step has no input, so there is nothing to check.
   */
  @Override
  public WizardErrors validatePanel() {
      return null;
  }

  @Override
  public void savePanel() {

  }
}
