/*
 * Opens the wizard that exports the labels of the reports held by the statistics panel. It does
 * not depend on the tree selection, so it keeps no tree reference and only requires the panel to
 * exist.
 */
package com.velnonex.ibis.configuration.statistic.reporttree.actions;

import com.velnonex.ibis.configuration.statistic.StatistikPanel;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.wizards.exports.labels.reporting.ExportReportDiagramLabelsWizard;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

/**
 * Export reports labels
 * 
 */
public class ExportReportTextsAction extends AbstractToolsetAction {

	private final StatistikPanel statistikPanel = BasePanel.getStatistikPanel();

	public ExportReportTextsAction() {
		super(BasePanel.getLangString("ChartExportLabels"));
	}

	@Override
	public boolean canUseAction() {
		return super.canUseAction() && statistikPanel != null;
	}

	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		ExportReportDiagramLabelsWizard wizard = new ExportReportDiagramLabelsWizard(
				statistikPanel.getReports());
		wizard.showWizard();
	}

}
