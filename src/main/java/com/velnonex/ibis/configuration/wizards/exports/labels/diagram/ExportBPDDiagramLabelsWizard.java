/*
 * Two-page wizard: diagrams and the export file first, then the languages. On finish it reads the
 * properties both pages stored in the model and joins them into one "@@@"-delimited request
 * string. When an additional user group is active, the string is wrapped for that group. The
 * request goes to finishExportWizard with the export type "diagram_label_export" and the download
 * dialog text keys.
 */
package com.velnonex.ibis.configuration.wizards.exports.labels.diagram;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.wizards.exports.ExportWizard;
import com.velnonex.ibis.configuration.wizards.exports.labels.SetLanguagesPanel;
import com.velnonex.ibis.server.IBISController;

import java.awt.Dimension;
import java.util.List;

public class ExportBPDDiagramLabelsWizard extends ExportWizard {

    /**
     * These names must equal the ones used in ChooseDiagramsPanel.setNextPanel, or the page
     * sequence breaks.
     */
    public static final String PANEL_CHOOSE_DIAGRAMS = "ChooseDiagramsPanel";
    public static final String PANEL_CHOOSE_LANGUAGES = "SetLanguagesPanel";

    public ExportBPDDiagramLabelsWizard(List<String> preselectDiagramNames) {
        String title = getWizardTitle();
        addPanel(PANEL_CHOOSE_DIAGRAMS, new ChooseDiagramsPanel(title, preselectDiagramNames));
        String description = BasePanel.getLangString("DiagramLabelsExport.SetLanguages.description");
        addPanel(PANEL_CHOOSE_LANGUAGES, new SetLanguagesPanel(title, description));
    }

    @Override
    protected Dimension getWizardSize() {
        return new Dimension(500, 400);
    }

    @Override
    protected String getWizardTitle() {
        return BasePanel.getLangString("DiagramLabelsExport.SelectDiagrams.title");
    }

    @Override
    protected void finishWizard() {
        String diagrams = getModel().getProperty(ChooseDiagramsPanel.PROPERTY_KEY_DIAGRAMS, "");
        String languages = getModel().getProperty(SetLanguagesPanel.PROPERTY_KEY_LANGUAGES, "");
        // For example, diagrams "diagram:Order@@@group:Sales" and languages "de,en" give
        // "@@@diagram:Order@@@group:Sales@@@addThisLanguages:de,en@@@".
        String diagramsAndLanguages = "@@@" + diagrams
                + "@@@" + "addThisLanguages" + ":"
                + languages + "@@@";
        String exportFile = getModel().getProperty(ChooseDiagramsPanel.PROPERTY_KEY_EXPORTFILE, "");

        // Only when the user works under an additional group is the request re-encoded through
        // IBISController for that group; otherwise it is sent unchanged.
        if (CurrentUser.isUsingAdditionalUserGroup()) {
            diagramsAndLanguages = IBISController.encodeSwitchUserGroup(diagramsAndLanguages, CurrentUser
                    .getUsedAdditionalUserGroup());
        }
        finishExportWizard(exportFile, diagramsAndLanguages, "diagram_label_export",
                "DiagramLabelsExport.DownloadDialog.title", "DiagramLabelsExport.DownloadDialog.description");
    }

    @Override
    public String getComponentName() {
        return "BPDLabelExport";
    }
}
