/*
 * Wizard step that stacks a zip file chooser above the workflow user/group panel. Validation
 * checks the file field first, then hands the chosen file to the inner panel, whose checks include
 * the zip content type. Saving stores the file under PROPERTY_KEY_WORKFLOW_FILE and then lets the
 * inner panel save its own properties. The inner panel's deployment checkbox decides whether the
 * wizard finishes after this step or continues to deployment.
 */
package com.velnonex.ibis.configuration.wizards.imports.workflow;

import com.velnonex.ibis.configuration.ui.FileField;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.filechooser.ZipFileFilter;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;

import java.awt.BorderLayout;
import java.awt.Component;

/**
 * User can select a import file and a user/group.
 * 
 */
public class ImportWorkflowFilePanel extends DefaultWizardBasePanel
{
  public static final String PROPERTY_KEY_WORKFLOW_FILE = "property_workflow_file";
  /**
   * These two keys are written by ImportWorkflowChooseUserOrGroupPanel.savePanel when tags are
   * entered.
   */
  public static final String PROPERTY_KEY_TAGGING = "property_tagging_file";
  public static final String PROPERTY_KEY_TAGGING_COMMENT = "property_tagging_comment";

  private FileField importFileField;
  private ImportWorkflowChooseUserOrGroupPanel chooseUserOrGroupPanel;
  private IBISJCheckBox ckbImportWithDeployment;

  public ImportWorkflowFilePanel(String title)
  {
    setTitle(title);
  }

  private Component createChooseFilePanel()
  {
    final DialogGroupPanel panel = new DialogGroupPanel(getLangString("ImportWorkflowFilePanel.Panel.ISDiagram"));
    importFileField = new FileField();
    importFileField.setFileFilter(new ZipFileFilter());
    panel.addAsRow(importFileField);
    return panel;
  }

  @Override
  public String getDescription()
  {
    return getLangString("ImportWorkflowFilePanel.Description");
  }
  
  @Override
  protected void initializePanel()
  {
    final IBISJPanel panel = new IBISJPanel(new BorderLayout(5, 5));
    chooseUserOrGroupPanel = new ImportWorkflowChooseUserOrGroupPanel();
    // prepareComponents attaches a listener to this checkbox, so it must already exist when it is
    // fetched here.
    ckbImportWithDeployment = chooseUserOrGroupPanel.getCkbImportWithDeployment();
    panel.add(createChooseFilePanel(), BorderLayout.NORTH);
    panel.add(chooseUserOrGroupPanel, BorderLayout.CENTER);
    addCentered(panel);
  }

  @Override
  protected void prepareComponents()
  {
    // Each toggle of the checkbox re-evaluates the route to the next step.
    ckbImportWithDeployment.addItemListener(e -> {setNextPanel();});
  }

  @Override
  public void savePanel()
  {
    getModel().setProperty(PROPERTY_KEY_WORKFLOW_FILE, importFileField.getFile());
    chooseUserOrGroupPanel.savePanel(getModel());
  }

  @Override
  protected void setNextPanel()
  {
    // Unchecked finishes the wizard after this step, checked routes to "DeploymentWizardPanel".
    // Both are keyed by this class's simple name.
    if (!ckbImportWithDeployment.isSelected())
    {
      getSequenceManager().setNextFinish(ImportWorkflowFilePanel.class.getSimpleName());
    }
    else
    {
      getSequenceManager().setNext(ImportWorkflowFilePanel.class.getSimpleName(), "DeploymentWizardPanel");
    }
  }

  @Override
  public WizardErrors validatePanel()
  {
    // File-field errors stop validation before any of the inner panel's dialogs appear.
    WizardErrors errors = importFileField.validateFileFieldWizardErrors();
    if (errors != null && errors.existErrors())
    {
      return errors;
    }
    // The inner panel needs the file set before validating, because its zip-type check runs only
    // when a file is set.
    chooseUserOrGroupPanel.setImportFile(importFileField.getFile());
    return chooseUserOrGroupPanel.validatePanel();
  }

}
