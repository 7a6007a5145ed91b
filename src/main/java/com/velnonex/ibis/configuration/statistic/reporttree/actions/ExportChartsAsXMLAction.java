/*
 * Saves the data of one selected report as an XML file. perform passes the selected report node's
 * ID to exportChartAsXML. That method looks up the report configuration, opens a save dialog
 * prefilled with the report's translated name and checks that the target can be written. It then
 * fetches the report data, converts it to a dom4j document and writes it. Any exception during
 * fetching, conversion or writing is logged and shown to the user instead of propagating.
 */
package com.velnonex.ibis.configuration.statistic.reporttree.actions;

import com.velnonex.ibis.configuration.statistic.StatistikPanel;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTree;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeReportNode;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeUtils;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.filechooser.XmlFileFilter;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.charts.ReportConfig;
import com.velnonex.ibis.utils.charts.ReportData;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFileChooser;

import org.dom4j.Document;

/**
 * Export charts as xml
 * 
 */
public class ExportChartsAsXMLAction extends AbstractToolsetAction {

	private static final IBISTracer TRACER = IBISTracer.getTracer(ExportChartsAsXMLAction.class);
	private final StatistikPanel statistikPanel = BasePanel.getStatistikPanel();
	private final ReportTree reportTree;

	public ExportChartsAsXMLAction(ReportTree rTree) {
		super(BasePanel.getLangString("ChartExportDataXML"));
		reportTree = rTree;
	}
    

	@Override
	public boolean canUseAction() {
		return super.canUseAction() && statistikPanel != null;
	}

	@Override
	public boolean canPerform() {
		// The canExport check and the report-node check are both needed; the second one guarantees
		// that the cast in perform succeeds.
		return super.canPerform() && ReportTreeUtils.canExport(reportTree.getSelectedNode())
				&& reportTree.getSelectedNode() instanceof ReportTreeReportNode;
	}

	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		final ReportTreeReportNode node = (ReportTreeReportNode)reportTree.getSelectedNode();
		exportChartAsXML(node.getID());
	}

	/**
	 * Exports chart to xml
	 * @param reportID
	 */
	private void exportChartAsXML(String reportID) {
		ReportConfig config = statistikPanel.getReportConfig(reportID);
		// An unknown report ID ends the export with only a warning in the trace; no dialog is
		// shown.
		if (config == null) {
			TRACER.warn("exportChartAsXML(): report [" + reportID + "] not found!");
			return;
		}
		IBISFileChooser chooser = new IBISFileChooser(getLangString("ChartExportXML.Chooser.Title"));
		// The default name is the translated report name without an extension, placed in the
		// chooser's current directory.
		chooser.setSelectedFile(new File(chooser.getCurrentDirectory(),
										config.getTranslatableName().getText(
										statistikPanel.getLanguage())));
		chooser.addChoosableFileFilter(new XmlFileFilter());
		int returnVal = chooser.showSaveDialog(reportTree);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File file = chooser.getSelectedFile();
			String fileToExport = file.getAbsolutePath();
			if (FileUtil.isFileWritable(reportTree, fileToExport)) {
				try {
					// The data is fetched only after the dialog is approved and the file passes
					// the writability check, so cancelling makes no data request.
					ReportData data = statistikPanel.getReportData(reportID, false);
					Document doc = data.asXMLDocument();
					IBISFileHandler.writeXMLToFile(doc, fileToExport, true);
				} catch (Exception e) {
					TRACER.error("exportChartAsXML()", e);
					IBISMessage.getInstance().showError(reportTree, e);
				}
			}
		}
	}
}
