/*
 * Shows license compare results in a read-only, sortable table that carries the remote system's
 * connection details. When the user moves forward and confirms, validatePanel runs a license
 * deployment through a DeploymentThread inside a WorkerDialog. It then stores a report built from
 * the thread's results in the wizard model as "Result". The compare results must be set with
 * setListCompareResult before the table is built, and "RemoteSystemDetails" must already be in the
 * model.
 */
package com.velnonex.ibis.configuration.deploy.license;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.compare.CompareConstants;
import com.velnonex.ibis.configuration.compare.CompareResult;
import com.velnonex.ibis.configuration.compare.CompareResultTable;
import com.velnonex.ibis.configuration.compare.CompareResultTableModel;
import com.velnonex.ibis.configuration.deploy.DeployData;
import com.velnonex.ibis.configuration.deploy.DeploymentThread;
import com.velnonex.ibis.configuration.deploy.RemoteSystemDetails;
import com.velnonex.ibis.configuration.deploy.ResultData;
import com.velnonex.ibis.configuration.deploy.wizardpanel.CompareSystemWizardPanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.dialog.WorkerDialog;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ObjectProperty;
import com.velnonex.ibis.utils.protocol.WizardProtocol;
import com.velnonex.ibis.utils.protocol.WizardProtocolResult;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * 
 * Compare Wizard Panel. This panel will get the result of a license deployment
 * and show the results in Compare table.
 * 
 *
 */
public class LicenseCompareWizardPanel extends CompareSystemWizardPanel {

	/**
	 * Name of this panel in the sequence manager, used as the source of the transition to the
	 * summary page.
	 */
	public static final String LICENSE_PANEL_COMPARE = "LicensePanelCompare";

	/**
	 * Rows for the table; starts empty until the setter replaces it.
	 */
	private transient List<CompareResult> listCompareResult = new ArrayList<>();

	public void setListCompareResult(List<CompareResult> listCompareResult) {
		this.listCompareResult = listCompareResult;
	}

	@Override
	protected JPanel getCompareTablePanel() {
		// The value of "RemoteSystemDetails" is cast and used without a check, so the property
		// must be present.
		IBISProperty remoteSystemProperty = getModel().get("RemoteSystemDetails");
		RemoteSystemDetails remoteSystem = (RemoteSystemDetails) remoteSystemProperty.getValue();

		String tabName = BasePanel.getLangString("Deploy.License");
		String colName = BasePanel.getLangString(CompareConstants.COLUMNS.get(CompareConstants.LICENSE));
		
		// Three columns: localized license column name, source and remote.
		CompareResultTableModel compareResultTableModel = new CompareResultTableModel(
				new String[] { colName, "Source", "Remote" });
		compareResultTableModel.appendRows(listCompareResult);

		IBISJPanel tablePanel = (IBISJPanel) IBISComponentFactory.createPanel(new BorderLayout()).withName(tabName);
		
		CompareResultTable compareResultTable = new CompareResultTable();
		// The table receives the remote host, user name and password.
		compareResultTable.setUrl(remoteSystem.getDeploymentServerIp());
		compareResultTable.setUsername(remoteSystem.getUserName());
		compareResultTable.setPassword(remoteSystem.getPassword());
		compareResultTable.setModel(compareResultTableModel);
		TableRowSorter<TableModel> sorter = new TableRowSorter<>(compareResultTableModel);
		compareResultTable.setRowSorter(sorter);
		TableDecorator tableDecorator = new TableDecorator(compareResultTable);
		tableDecorator.setMaxRows(19);

		tablePanel.add(tableDecorator);

	
		return tablePanel;
	}
	
	/**
	 * Adds one report entry per ResultData, choosing the deployed or error description key without
	 * parameters. Each entry carries the remote user name and "ip:port" of the target.
	 */
	@Override
	protected WizardProtocol getWizardProtocol(RemoteSystemDetails remoteSystem, DeployData deployData,
			WizardProtocol report, List<ResultData> resultDataList) {
		// Generate Deployment Report.
		report.setReportType("DeployReportType.License");

		for (ResultData resultData : resultDataList) {
			WizardProtocolResult result = new WizardProtocolResult(resultData.getResultType());

			if (resultData.isDeployed()) {
				result.setDescription("DeployReport.License.Info.Deployed");
			} else {
				result.setDescription("DeployReport.License.Info.Deployed.Error");
			}

			result.setUser(remoteSystem.getUserName());
			result.setTargetSystem(remoteSystem.getDeploymentServerIp() + ":" + remoteSystem.getDeploymentServerPort());

			report.addResult(result);
		}

		return report;
	}
	
	/**
	 * {@inheritDoc}
	 */

	@Override
	protected void setNextPanel() {
		// After this page the wizard goes to "DeploySummary".
		this.getSequenceManager().setNext(LICENSE_PANEL_COMPARE, "DeploySummary");
	}
	
	
	
	@Override
	public WizardErrors validatePanel() {
		WizardErrors errors = new WizardErrors(getLangString("ModuleWizardMissingOrWrongInput"));

		// Going back skips the confirmation and the deployment, returning an error object with
		// nothing added.
		if (BasePanel.getLangString("WizardButtonBack")
				.equalsIgnoreCase(this.getWizard().getNavigator().selectedAction)) {
			return errors;
		}

		int result = IBISMessage.getInstance().showQuestion(this, "Do you really want to deploy the artifacts ?",
				null, JOptionPane.YES_NO_OPTION, null);

		// Any answer other than Yes, including closing the dialog, marks the errors as canceled
		// and deploys nothing.
		if (result != JOptionPane.YES_OPTION) {
			errors.setCanceled(true);
			return errors;
		}
		
		WizardProtocol report = new WizardProtocol();
		report.setReportDate(new Date());
		report.setUser(CurrentUser.getName());

		// Get remote system details
		IBISProperty remoteSystemProperty = getModel().get("RemoteSystemDetails");
		RemoteSystemDetails remoteSystem = (RemoteSystemDetails) remoteSystemProperty.getValue();

		// No DeployData is built here; the thread gets null together with the "deploy_license"
		// action, and getWizardProtocol does not read its deployData argument.
		DeployData deployData = null;
		DeploymentThread workerThread = new DeploymentThread(remoteSystem, deployData, "deploy_license");
		WorkerDialog progressDialog = new WorkerDialog(getParentFrame(), workerThread);
		progressDialog.setWorkerName(getLangString("ProgressPleaseWait"));
		progressDialog.setWorkerInfo(getLangString("Repository.Deploy.Progress.Message"));
		progressDialog.setCancelable(false);
		progressDialog.setDisplayError(true);
		progressDialog.show(this);
		// The report is built from the thread's result list, read right after show returns, and
		// stored as "Result".
		getModel().setProperty(new ObjectProperty("Result",
				getWizardProtocol(remoteSystem, deployData, report, workerThread.getResultDataList())));
		return errors;
	}
}
