/*
 * Wizard step that shows a comparison table supplied by a subclass and, when that table is an EDI
 * rule compare panel, puts a checkbox above it that turns on editing of target values once the
 * user confirms a warning. initializePanel builds the layout a single time. prepareComponents runs
 * each time the step is shown: it swaps in a fresh table when the model flag stored under the key
 * "false" reads true, then clears that flag and relabels Next as Deploy. The editTargetValues flag
 * is static, so all instances share it.
 */
package com.velnonex.ibis.configuration.deploy.wizardpanel;

import com.velnonex.ibis.configuration.compare.tree.edi.EDIRuleComparePanel;
import com.velnonex.ibis.configuration.deploy.DeployData;
import com.velnonex.ibis.configuration.deploy.RemoteSystemDetails;
import com.velnonex.ibis.configuration.deploy.ResultData;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.protocol.WizardProtocol;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

public abstract class CompareSystemWizardPanel extends DefaultWizardBasePanel {

  /**
   * The key by which the summary data is stored into the model
   *
   */
  public static final String SUMMARY_DETAILS = "Summary";

  /**
   * The key by which the processed deployment protocol is stored into the model
   *
   */
  public static final String RESULT_DETAILS = "Result";

  protected JPanel comparePanel;
  private IBISJCheckBox editTargetValuesCheckBox = null;
  /**
   * Static, so one value is shared by every instance of every subclass; it is reset to false
   * whenever the checkbox panel is built and set true only after the user answers yes.
   */
  public static boolean editTargetValues = false;
  /**
   * Outer container with 5-pixel gaps: the checkbox goes in NORTH and the compare table in CENTER.
   */
  JPanel panel = new JPanel(new BorderLayout(5,5));

  public CompareSystemWizardPanel() {
    super();
    setTitle(this.getTitle());
  }

  protected abstract JPanel getCompareTablePanel();

  protected abstract WizardProtocol getWizardProtocol(RemoteSystemDetails remoteSystemDetails,
      DeployData deployData, WizardProtocol parent, List<ResultData> assignedData);

  @Override
  protected void initializePanel() {
    comparePanel = getCompareTablePanel();

    // Only an EDI rule compare panel gets the checkbox, so editTargetValuesCheckBox stays null for
    // other tables.
    if (comparePanel instanceof EDIRuleComparePanel) {
      panel.add(this.getEditTargetValuesCheckBox(), BorderLayout.NORTH);
    }

    panel.add(comparePanel, BorderLayout.CENTER);
    this.addCentered(panel);
  }

  protected JPanel getEditTargetValuesCheckBox() {
    // Each newly built checkbox panel starts with editing off.
    editTargetValues = false;
    CheckBoxedGroupPanel changeFileNamePanel = new CheckBoxedGroupPanel(this.getLangString("DeployEDIRuleEditFileName")) {
      @Override
      public String getComponentName() {
          return "ChangeFileName";
      }
    };

    changeFileNamePanel.addItemListener(e -> this.changeCheckBoxState());
    this.editTargetValuesCheckBox = changeFileNamePanel.getCheckBox();
    return changeFileNamePanel;
  }

  private void changeCheckBoxState() {
    if (this.editTargetValuesCheckBox.isSelected()) {

      // Ticking the box asks for confirmation; any answer other than YES, such as NO or closing
      // the dialog, unticks it again and leaves editing off.
      int result = IBISMessage.getInstance().showQuestion(this,
          this.getLangString("DeployEDIRuleWarningEditTargetFileName"), "Warning");
      if (result == JOptionPane.YES_OPTION) {
          this.editTargetValues = true;
      }
      else {
          this.editTargetValuesCheckBox.setSelected(false);
          this.editTargetValues = false;
      }
    }
    else {
        this.editTargetValues = false;
    }
  }

  @Override
  protected void prepareComponents() {

    // Boolean.parseBoolean gives false for null or any text other than "true" (case ignored), so
    // the table is kept unless that exact value is stored under the key "false".
    boolean editmode = Boolean.parseBoolean(this.getModel().getProperty("false"));
    if (editmode) {

      panel.remove(comparePanel);
      if (this.comparePanel instanceof EDIRuleComparePanel) {
        // This test still sees the old table, because comparePanel is replaced only on the next
        // line, so the checkbox is reset only when the outgoing table was an EDI rule panel.
        this.editTargetValuesCheckBox.setSelected(false);
      }
      comparePanel = this.getCompareTablePanel();
      panel.add(comparePanel, BorderLayout.CENTER);
      // Storing "false" means later showings reuse this table until the flag is set to "true"
      // again.
      this.getModel().setProperty("false", "false");
    }

    this.getNavigator().getCancelButton().setVisible(true);
    this.getNavigator().getNextButton().setText(getLangString("Deploy"));
  }

  @Override
  public String getDescription() {
      return this.getLangString("DeploymentPreparation.description");
  }

  @Override
  public String getTitle() {
      return this.getLangString("DeploymentPreparation.title");
  }

  /**
   * Nothing on this step needs saving.
   */
  @Override
  public void savePanel() {
  }

  @Override
  public String getComponentName() {
      return "deploymentWizard";
  }

}
