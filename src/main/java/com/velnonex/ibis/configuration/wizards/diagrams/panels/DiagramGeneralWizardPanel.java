/*
 * Wraps a DiagramGeneralSettingsPanel as a wizard page. The inner panel is created lazily on first
 * access, and its name and group editability are set from the wizard mode at that moment. The
 * prepare methods for edit, new and view mode copy the model's group, name, comment and
 * responsible into the panel. savePanel copies them back, and validation and first focus are
 * delegated to the panel.
 */
package com.velnonex.ibis.configuration.wizards.diagrams.panels;

import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.wizards.diagrams.NewDiagramWizard;
import com.velnonex.ibis.configuration.workflowtool.dialogs.WorkflowDialogModel;

import java.awt.Component;

public class DiagramGeneralWizardPanel extends AbstractDiagramWizardPanel {

  private static final String PANEL_GENERAL = "DiagramGeneralWizardPanel";

  private DiagramGeneralSettingsPanel generalSettingsPanel;

  public DiagramGeneralWizardPanel(WorkflowDialogModel model) {
    super(model);
  }

  /**
   * Editability is applied only when the panel is first created, so the wizard mode must be set
   * before the first call. The name can be edited only in new or copy mode, so in edit mode its
   * validation is skipped.
   */
  public DiagramGeneralSettingsPanel getGeneralSettingsPanel() {
    if (generalSettingsPanel == null) {
      generalSettingsPanel = createGeneralSettingsPanel();
      generalSettingsPanel.getWorkflowNameTextField().setEditable(canEditDiagramName());
      generalSettingsPanel.getWorkflowGroupComboBox().setEditable(canEditDiagramGroupName());
    }
    return generalSettingsPanel;
  }

  protected boolean canEditDiagramName() {
    return getWizard().isModeNew() || getWizard().isModeCopy();
  }

  protected boolean canEditDiagramGroupName() {
    return getWizard().isModeNew() || getWizard().isModeCopy() || getWizard().isModeEdit();
  }

  @Override
  public String getPanelID() {
    return PANEL_GENERAL;
  }

  @Override
  public String getTitle() {
    return getLangString("WorkflowGeneralSettings");
  }

  @Override
  protected void initializePanel() {
    addCentered(getGeneralSettingsPanel());
  }

  /**
   * The anonymous subclass passes each type change to the wizard when it is a NewDiagramWizard. It
   * then calls super, so the stored type and the group list still update.
   */
  protected DiagramGeneralSettingsPanel createGeneralSettingsPanel() {
    return new DiagramGeneralSettingsPanel(getWorkflowModel()
        .getWorkflowType()) {
      @Override
      protected void workflowTypeSelectionChanged(String newWorkflowType) {
        if (DiagramGeneralWizardPanel.this.getWizard() instanceof NewDiagramWizard) {
          NewDiagramWizard newDiagramWizard = (NewDiagramWizard) DiagramGeneralWizardPanel.this.getWizard();
          newDiagramWizard.setNewWorkflowType(newWorkflowType);
        }
        super.workflowTypeSelectionChanged(newWorkflowType);
      }
    };
  }

  @Override
  public void prepareElementsForModeEdit() {
    prepareGeneralSettings();
  }

  @Override
  public void prepareElementsForModeNew() {
    prepareGeneralSettings();
  }

  @Override
  public void prepareElementsForModeView() {
    prepareGeneralSettings();
  }

  /**
   * The group is set first because setWorkflowGroupSelected refills the group list. A blank model
   * name leaves the name field unchanged.
   */
  protected void prepareGeneralSettings() {
    getGeneralSettingsPanel().setWorkflowGroupSelected(getWorkflowModel().getWorkflowGroup());
    getGeneralSettingsPanel().setWorkflowName(getWorkflowModel().getWorkflowName());
    getGeneralSettingsPanel().setComment(getWorkflowModel().getComment());
    getGeneralSettingsPanel().setEmail(getWorkflowModel().getResponsible());
  }

  @Override
  protected void disableComponentsInModeView() {
    super.disableComponentsInModeView();
    // After the superclass disables the components, the translation buttons of the name, group and
    // comment fields are enabled again, so their translations stay reachable in view mode.
    getGeneralSettingsPanel().getWorkflowNameTextField().setTranslationButtonEnabled(true);
    getGeneralSettingsPanel().getWorkflowGroupComboBox().setTranslationButtonEnabled(true);
    getGeneralSettingsPanel().getCommentField().setTranslationButtonEnabled(true);
  }

  @Override
  protected void prepareComponents() {
  }

  @Override
  public void savePanel() {
    // Writes the same four values that prepareGeneralSettings reads, so the data round-trips
    // between the model and the panel.
    WorkflowDialogModel model = getWorkflowModel();
    model.setWorkflowGroup(getGeneralSettingsPanel().getSelectedWorkflowGroup());
    model.setComment(getGeneralSettingsPanel().getComment());
    model.setWorkflowName(getGeneralSettingsPanel().getWorkflowName());
    model.setResponsible(getGeneralSettingsPanel().getEmail());
  }

  @Override
  public WizardErrors validatePanel() {
    return getGeneralSettingsPanel().validatePanel();
  }

  @Override
  public Component getFirstFocusComponent() {
    return getGeneralSettingsPanel().getFirstFocusComponent();
  }
}
