/*
 * Writes the data of one selected report to a CSV file the user chooses. perform takes the report
 * ID from the selected report node, and exportChartAsCSV looks up its configuration and opens a
 * save dialog prefilled with the report's name in the panel's language. After the writability
 * check it fetches the report data and writes its CSV text, encoded with the server encoding.
 * Failures while fetching or writing are logged and shown in an error dialog rather than thrown.
 */
package com.velnonex.ibis.configuration.statistic.reporttree.actions;

import com.velnonex.ibis.configuration.statistic.StatistikPanel;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTree;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeReportNode;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeUtils;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.filechooser.CSVFileFilter;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.charts.ReportConfig;
import com.velnonex.ibis.utils.charts.ReportData;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * Export charts as CSV
 * 
 */
public class ExportChartsAsCSVAction extends AbstractToolsetAction {

	private static final IBISTracer TRACER = IBISTracer.getTracer(ExportChartsAsCSVAction.class);
	private final StatistikPanel statistikPanel = BasePanel.getStatistikPanel();
	private final ReportTree reportTree;

	public ExportChartsAsCSVAction(ReportTree rTree) {
		super(BasePanel.getLangString("ChartExportDataCSV"));
		reportTree = rTree;
	}
    

	@Override
	public boolean canUseAction() {
		return super.canUseAction() && statistikPanel != null;
	}

	@Override
	public boolean canPerform() {
		// Both conditions must hold: the node must be exportable and a report node, and the cast
		// in perform relies on the second.
		return super.canPerform() && ReportTreeUtils.canExport(reportTree.getSelectedNode())
				&& reportTree.getSelectedNode() instanceof ReportTreeReportNode;
	}

	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		final ReportTreeReportNode node = (ReportTreeReportNode)reportTree.getSelectedNode();
		exportChartAsCSV(node.getID());
	}

private void exportChartAsCSV(String reportID) {
		
		TRACER.debug("exportChartAsCSV("+ reportID + ")");
		ReportConfig config = statistikPanel.getReportConfig(reportID);
		// Without a configuration there is no name for the dialog and no report to export, so the
		// method only logs a warning and returns without telling the user.
		if (config == null) {
			TRACER.warn("exportChartAsCSV(): report [" + reportID + "] not found!");
			return;
		}
		IBISFileChooser chooser = new IBISFileChooser(getLangString("ChartExportCSV.Chooser.Title"));
		// The default file name is the translated report name with no extension added, placed in
		// the chooser's current directory.
		chooser.setSelectedFile(new File(chooser.getCurrentDirectory(),
										config.getTranslatableName().getText(
										statistikPanel.getLanguage())));
		chooser.addChoosableFileFilter(new CSVFileFilter());
		int returnVal = chooser.showSaveDialog(reportTree);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File file = chooser.getSelectedFile();
			String fileToExport = file.getAbsolutePath();
			// When this check returns false, nothing is fetched or written.
			if (FileUtil.isFileWritable(reportTree, fileToExport)) {
				try {
					// The report data is requested only after the dialog is approved and the file
					// passes the check, so a cancelled dialog makes no data request.
					ReportData data = statistikPanel.getReportData(reportID, false);
					String csv = data.asCSV();
					// The bytes use the server encoding rather than the platform default, so the
					// file's charset follows the server configuration.
					IBISFileHandler.writeBytesToFile(fileToExport, csv.getBytes(ServerConfiguration.getServerEncoding()));
				} catch (Exception e) {
					TRACER.error("exportChartAsCSV()", e);
					IBISMessage.getInstance().showError(reportTree, e);
				}
			}
		}
	}
}
