/*
 * A two-page export wizard: module selection first, then language selection, each registered under
 * a key constant. When the wizard finishes, it joins the module string and the language list that
 * the pages left in the model and passes them, with the chosen file, to finishExportWizard under
 * the "task_label_export" request name.
 */
package com.velnonex.ibis.configuration.wizards.exports.labels.module;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.wizards.exports.ExportWizard;
import com.velnonex.ibis.configuration.wizards.exports.labels.SetLanguagesPanel;

import java.awt.Dimension;
import java.util.List;

/**
 * Wizard for exporting task-labels.
 */
public class ExportTaskLabelsWizard extends ExportWizard
{

  public static final String PANEL_CHOOSE_TASK_MODULES = "ChooseTaskModulesPanel";
  public static final String PANEL_SET_LANGUAGES = "SetLanguagesPanel";

  public ExportTaskLabelsWizard(List<String> preselectedModules)
  {
    addPanel(PANEL_CHOOSE_TASK_MODULES, new ChooseTaskModulesPanel(getWizardTitle(), preselectedModules));
    String title = BasePanel.getLangString("ExportTaskTexts.SetLanguages.title");
    String description = BasePanel.getLangString("ExportTaskTexts.SetLanguages.description");
    // The language page gets its title and description here, while the module page uses the wizard
    // title.
    this.addPanel(PANEL_SET_LANGUAGES, new SetLanguagesPanel(title, description));
  }

  @Override
  protected Dimension getWizardSize()
  {
    return new Dimension(500, 400);
  }

  @Override
  protected String getWizardTitle()
  {
    return BasePanel.getLangString("ExportTaskTexts.SelectTaskModules.title"); //$NON-NLS-1$
  }

  @Override
  protected void finishWizard()
  {
    String taskModules = getModel().getProperty(ChooseTaskModulesPanel.PROPERTY_KEY_TASKMODULES, "");
    String languages = getModel().getProperty("Languages", "");

    // The module string already ends in "@@@", so the marker opens a new segment. Example:
    // "@@@module:A@@@user:u1@@@" with languages "de,en" gives
    // "@@@module:A@@@user:u1@@@addThisLanguages:de,en@@@". Missing properties default to empty
    // strings.
    String taskModulesAndLanguages = taskModules + "addThisLanguages:" + languages + "@@@";

    String exportFile = getModel().getProperty(ChooseTaskModulesPanel.PROPERTY_KEY_EXPORTFILE, "");

    finishExportWizard(exportFile, taskModulesAndLanguages, "task_label_export",
        "ExportTaskTexts.DownloadDialog.title", "ExportTaskTexts.DownloadDialog.description");
  }

  @Override
  public String getComponentName()
  {
    return "TaskLabelExport";
  }
}
