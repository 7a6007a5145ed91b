/*
 * Imports reports from a zip file into the report area of the user who owns the selected tree
 * node. importReports asks for the file and stops if no file is chosen, no client exists or the
 * user declines the warning. Otherwise it uploads the file to the server, tagged with the target
 * owner. An upload failure that WizardProtocol recognizes as a report is shown in the report
 * dialog, and any other failure is shown as an error. When no error is flagged, the last imported
 * object is stored as the chart to display and a toolset restart is announced.
 */
package com.velnonex.ibis.configuration.statistic.reporttree.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.statistic.StatistikPanel;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTree;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeUserNode;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.filechooser.ZipFileFilter;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.options.StatisticPanelOptions;
import com.velnonex.ibis.configuration.workflowtool.dialogs.report.ReportDialog;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.protocol.WizardProtocol;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.Date;

import javax.swing.JOptionPane;

/**
 * Import charts/reports
 * 
 */
public class ImportChartsAction extends AbstractToolsetAction {

	private static final IBISTracer TRACER = IBISTracer.getTracer(ImportChartsAction.class);
	private final StatistikPanel statistikPanel = BasePanel.getStatistikPanel();
	private final ReportTree reportTree;

	public ImportChartsAction(ReportTree rTree) {
		super(BasePanel.getLangString("ChartImport"));
		reportTree = rTree;
	}
    

	@Override
	public boolean canPerform() {
		// A selected node is required because perform resolves the target owner from it.
		return super.canPerform() && statistikPanel != null && reportTree.getSelectedNode() != null;
	}

	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		final ReportTreeUserNode user = reportTree.getUserNode(reportTree.getSelectedNode());
		importReports(user.getOwner());
	}

	/**
	 * Imports all reports from a zip file for the given user
	 * @param user
	 */
	private void importReports(String user) {
		if (TRACER.isDebugEnabled()) {
		  TRACER.debug("importReports(user=" + user + ")");
		}
		final File file = IBISFileChooser.selectFile(reportTree, getLangString("ChartImport.Chooser.Title"),
				new ZipFileFilter());
		if (file == null) {
			// no file selected -> abort
			return;
		}
		final I_IBISClientInterface client = IBISClient.getInstance();
		if (client == null) {
			return;
		}
		// The upload only happens after the user confirms with OK; any other answer, including
		// closing the dialog, cancels the import.
		if (IBISMessage.getInstance().showQuestion(getLangString("ChartImportWarning")) != JOptionPane.OK_OPTION) {
			return;
		}
		boolean errorFound = false;
        try (FileInputStream fis = new FileInputStream(file)) {
			// The destination string joins the fixed prefix module_import@@@ with the owner name,
			// so owner X gives module_import@@@X; the upload itself is made in the current user's
			// name.
			client.uploadFile(CurrentUser.getName(), file.getName(), "module_import@@@" + user, fis);
		} catch (Exception e) {
			// check if exception is a report 
			try {
				// A failure that arrives as a report protocol is not counted as an error:
				// errorFound stays false, so after the dialog is shown the last-import object is
				// still read and the restart is still sent.
				final WizardProtocol report = getReport(e, file);
				if (report != null) {
					report.setAffectedFile(file.getAbsolutePath());
					report.setReportDate(new Date());
					report.setUser(CurrentUser.getName());
					report.setReportType("ImportReportType.Report");
					showReport(report);
				} else {
					TRACER.error("could not import the module to the server.", e);
					IBISMessage.getInstance().showErrorByKey("InternalErrorModuleImport", e);
					errorFound = true;
				}
			} catch (Exception e1) {
				TRACER.error("could not import the module to the server.", e);
				IBISMessage.getInstance().showErrorByKey("InternalErrorModuleImport", e);
				errorFound = true;
			}
		}
		if (!errorFound) {
			// store last imported string
			try {
				// The server is asked for the object stored under last_import_object for the
				// current user; a failure here is only logged and does not stop the restart
				// notification below.
				String lastDisplayedChart = client.getObject(CurrentUser.getName(), "", "last_import_object");
				TRACER.debug("lastDisplayedChart:" + lastDisplayedChart);
				WorkSpace.setStringProperty(StatisticPanelOptions.LastDisplayedChart, lastDisplayedChart);
			} catch (Exception e) {
				TRACER.error("Ignore error during reading last import object", e);
			}
			
			// Sent only when no error was flagged, after the last displayed chart property has
			// been written.
			ObservationManager.notifySync("TOOLSET_RESTART", StatistikPanel.class);
		}

	}

	private void showReport(WizardProtocol report) {
		ReportDialog.addReport(report);
		ReportDialog.openDialog();		
	}

	/**
	 * Returns a protocol only for an VelnonexException that WizardProtocol recognizes as a report.
	 * Any other exception, or a non-report VelnonexException, gives null.
	 */
	private WizardProtocol getReport(Object result, File fileToImport) throws Exception {
		
		if (result instanceof VelnonexException) {
			VelnonexException e = (VelnonexException) result;
			if (WizardProtocol.isReport(e)) {
				WizardProtocol report = new WizardProtocol(e);
				// getReport sets the affected file, date and user; importReports sets the same
				// values again and adds the report type before showing the protocol.
				if (fileToImport != null) {
					report.setAffectedFile(fileToImport.getAbsolutePath());
				}
				report.setReportDate(new Date());
				report.setUser(CurrentUser.getName());
				return report;
			}
		}
		return null;
	}
}
