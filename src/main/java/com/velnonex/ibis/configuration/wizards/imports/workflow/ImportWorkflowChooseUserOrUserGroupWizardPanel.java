/*
 * Wizard step that places an ImportWorkflowChooseUserOrGroupPanel in its centre and forwards
 * saving, with the wizard model, and validation to that panel.
 */
package com.velnonex.ibis.configuration.wizards.imports.workflow;

import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.wizards.imports.panels.ChooseUserOrUserGroupPanel;

public class ImportWorkflowChooseUserOrUserGroupWizardPanel extends DefaultWizardBasePanel
{
  private ChooseUserOrUserGroupPanel fWizardPanel;

  public ImportWorkflowChooseUserOrUserGroupWizardPanel()
  {
    this(BasePanel.getLangString("ImportTitle"));
  }

  public ImportWorkflowChooseUserOrUserGroupWizardPanel(String title)
  {
    setTitle(title);
  }

  @Override
  public String getDescription()
  {
    return getLangString("ImportDescription");
  }

  @Override
  protected void initializePanel()
  {
    // savePanel and validatePanel use this field, so initializePanel must run before either.
    fWizardPanel = new ImportWorkflowChooseUserOrGroupPanel();
    addCentered(fWizardPanel);
  }

  @Override
  protected void prepareComponents()
  {
  }

  @Override
  public void savePanel()
  {
    fWizardPanel.savePanel(getModel());
  }

  @Override
  public WizardErrors validatePanel()
  {
    return fWizardPanel.validatePanel();
  }

}
