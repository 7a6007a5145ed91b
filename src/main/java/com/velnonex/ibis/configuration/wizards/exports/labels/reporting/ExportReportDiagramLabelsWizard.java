/*
 * Export wizard for report label texts: the constructor registers the report-choosing page and the
 * language page under the names ChooseReportsPanel links in setNextPanel. finishWizard packs the
 * collected model properties into one string for finishExportWizard.
 */
package com.velnonex.ibis.configuration.wizards.exports.labels.reporting;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.wizards.exports.ExportWizard;
import com.velnonex.ibis.configuration.wizards.exports.labels.SetLanguagesPanel;
import com.velnonex.ibis.utils.charts.ReportConfig;

import java.awt.Dimension;
import java.util.List;

public class ExportReportDiagramLabelsWizard extends ExportWizard {

  public final static String CHOOSE_REPORTS_PANEL = "ChooseReportsPanel";
  public final static String CHOOSER_LANGUAGES_PANEL = "SetLanguagesPanel";

  private static final String TITLE_KEY = "ReportLabelsExport.Title";


  public ExportReportDiagramLabelsWizard( List<ReportConfig> reports ) {
    addPanel(CHOOSE_REPORTS_PANEL, new ChooseReportsPanel(getWizardTitle(), reports));
    addPanel(CHOOSER_LANGUAGES_PANEL, new SetLanguagesPanel(getWizardTitle(),
        BasePanel.getLangString("ReportLabelsExport.SetLanguages.description")));
  }




  @Override
  protected String getWizardTitle()
  {
    return BasePanel.getLangString(TITLE_KEY);
  }


  @Override
  protected Dimension getWizardSize()
  {
    return new Dimension(500, 400);
  }

  @Override
  protected void finishWizard() {
    String exportFileName = getModel().getProperty(ChooseReportsPanel.PROPERTY_KEY_EXPORTFILENAME, "");
    String reportDiagrams = getModel().getProperty( ChooseReportsPanel.PROPERTY_KEY_REPORTDIAGRAMS, "");
    // Read under the literal key "Languages", not under a constant from this package.
    String languages = getModel().getProperty("Languages", "");

    // Example: reports "report:7@@@user:u1" and languages "de" give
    // "@@@report:7@@@user:u1@@@addThisLanguages:de@@@"; a missing property falls back to "" and
    // leaves an empty segment between the separators.
    String diagramsAndLanguages = "@@@" + reportDiagrams + "@@@" + "addThisLanguages:" + languages + "@@@";
    finishExportWizard(exportFileName, diagramsAndLanguages, "report_label_export", "ReportLabelsExport.DownloadDialog.title", "ReportLabelsExport.DownloadDialog.description");

  }



  @Override
  public String getComponentName()
  {
    return "StatisticReportLabelExport";
  }

}
