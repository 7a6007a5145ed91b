/*
 * Shows library compare results in one of two tables, chosen by isComparison: a read-only
 * comparison table, or a table with a checkbox column for choosing libraries to deploy. When the
 * user moves forward and confirms, validatePanel collects the checked rows into plugin and driver
 * entries of the form "source###target". It joins them with "@@@" into a DeployData stored as
 * "Summary", and runs a DeploymentThread inside a WorkerDialog. It then turns the thread's results
 * into a WizardProtocol stored as "Result". The compare results must be set before the table is
 * built, and the remote system must already be in the wizard model.
 */
package com.velnonex.ibis.configuration.deploy.library;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.compare.CompareConstants;
import com.velnonex.ibis.configuration.compare.CompareResult;
import com.velnonex.ibis.configuration.compare.CompareResultTable;
import com.velnonex.ibis.configuration.compare.CompareResultTableModel;
import com.velnonex.ibis.configuration.compare.LibraryCompareResultTableModel;
import com.velnonex.ibis.configuration.deploy.DeployData;
import com.velnonex.ibis.configuration.deploy.DeploymentThread;
import com.velnonex.ibis.configuration.deploy.RemoteSystemDetails;
import com.velnonex.ibis.configuration.deploy.ResultData;
import com.velnonex.ibis.configuration.deploy.wizardpanel.CompareSystemWizardPanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.dialog.WorkerDialog;
import com.velnonex.ibis.configuration.ui.table.CheckboxColumnTable;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.StringUtil;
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
 * Compare Wizard Panel. This panel will get the result of a library deployment
 * and show the results in Compare table.
 * 
 *
 */
public class LibraryCompareWizardPanel extends CompareSystemWizardPanel {

	/**
	 * Type value written into DeployData so the deployment is marked as a library deployment.
	 */
	public static final String LIBRARY_DEPLOY = "libraryDeploy";
	/**
	 * Name of this panel in the sequence manager, used as the source of the transition to the
	 * summary page.
	 */
	private static final String LIBRARY_PANEL_COMPARE = "LibraryPanelCompare";
	/**
	 * Fixed at construction; it picks which table getCompareTablePanel builds and is also passed
	 * on to the table models.
	 */
	private final boolean isComparison;

	/**
	 * Filled by generatePluginAndDriverData with one "source###target" entry per checked row.
	 * validatePanel clears both lists first, so a repeated forward attempt does not add the same
	 * entries twice.
	 */
	private final List<String> pluginData = new ArrayList<>();
	private final List<String> driverData = new ArrayList<>();

	/**
	 * Returns the live list rather than a copy.
	 */
	public List<String> getPluginData() {
		return this.pluginData;
	}

	public List<String> getDriverData() {
		return this.driverData;
	}

	/**
	 * Recreated on every getCompareTablePanel call: a CompareResultTable in comparison mode,
	 * otherwise a CheckboxColumnTable.
	 */
	private CheckboxColumnTable compareResultTable;
	/**
	 * Assigned only in deployment mode; generatePluginAndDriverData casts the table's model to
	 * this type, so it works only on the deployment table.
	 */
	LibraryCompareResultTableModel libraryCompareResultTableModel;
	/**
	 * Starts empty and must be replaced through setLibraryCompareResult before
	 * getCompareTablePanel builds the rows.
	 */
	private transient List<CompareResult> libraryCompareResult = new ArrayList<>();

	public LibraryCompareWizardPanel(boolean isComparison) {
		super();
		this.isComparison = isComparison;
	}

	public void setLibraryCompareResult(List<CompareResult> libraryCompareResult) {
		this.libraryCompareResult = libraryCompareResult;
	}

	@Override
	protected JPanel getCompareTablePanel() {
		// Clears the selection map reached through LibraryCompareResultTableModel's static
		// accessor before the table is rebuilt, so selections from an earlier build are dropped.
		LibraryCompareResultTableModel.getSelectedLibrariesMap().clear();
		// The wizard model must already hold "RemoteSystemDetails", since its value is cast and
		// used without a check.
		IBISProperty remoteSystemProperty = getModel().get("RemoteSystemDetails");
		RemoteSystemDetails remoteSystem = (RemoteSystemDetails) remoteSystemProperty.getValue();

		String tabName = BasePanel.getLangString("Deploy.Library");
		String colName = BasePanel.getLangString(CompareConstants.COLUMNS.get(CompareConstants.LIBRARY));

		IBISJPanel tablePanel = IBISComponentFactory.createPanel(new BorderLayout()).withName(tabName);

		if (!this.isComparison) {
			buildComparePanelForLibraryDeployment(libraryCompareResult);
		} else {
			buildComparePanelForLibraryCompare(colName, libraryCompareResult);
		}
		// Connection details are applied after either builder runs, because both builders assign
		// compareResultTable.
		compareResultTable.setUrl(remoteSystem.getDeploymentServerIp());
		compareResultTable.setUsername(remoteSystem.getUserName());
		compareResultTable.setPassword(remoteSystem.getPassword());

		TableDecorator tableDecorator = new TableDecorator(compareResultTable);
		tableDecorator.setMaxRows(19);

		tablePanel.add(tableDecorator);

		return tablePanel;
	}


	/**
	 * Comparison mode: three sortable columns (localized library column name, source, remote),
	 * filled from the given results.
	 */
	private void buildComparePanelForLibraryCompare(String colName, List<CompareResult> listCompareResult) {
		CompareResultTableModel compareResultTableModel = new CompareResultTableModel(
				new String[] { colName, "Source", "Remote" }, this.isComparison);
		compareResultTableModel.appendRows(listCompareResult);

		compareResultTable = new CompareResultTable(this.isComparison);
		compareResultTable.setModel(compareResultTableModel);
		TableRowSorter<TableModel> sorter = new TableRowSorter<>(compareResultTableModel);
		compareResultTable.setRowSorter(sorter);
	}

	/**
	 * Deployment mode: column 0 is the "Deploy" checkbox, column 1 the library type, column 2 the
	 * source and column 3 the target. generatePluginAndDriverData reads the same indexes.
	 */
	private void buildComparePanelForLibraryDeployment(List<CompareResult> listCompareResult) {
		compareResultTable = new CheckboxColumnTable(0, false, false);
		this.libraryCompareResultTableModel = new LibraryCompareResultTableModel(
				new String[] { "Deploy", BasePanel.getLangString("Deploy.Library"), "Source", "targetUrl" },
				this.isComparison);
		compareResultTable.setModel(this.libraryCompareResultTableModel);
		TableRowSorter<TableModel> sorter = new TableRowSorter<>(this.libraryCompareResultTableModel);
		compareResultTable.setRowSorter(sorter);

		// Keeps the checkbox column narrow: between 40 and 100 pixels, 70 preferred.
		compareResultTable.getColumnModel().getColumn(0).setMinWidth(40);
		compareResultTable.getColumnModel().getColumn(0).setPreferredWidth(70);
		compareResultTable.getColumnModel().getColumn(0).setMaxWidth(100);

		if (listCompareResult.isEmpty()) {
			listCompareResult = null;

		}

		this.libraryCompareResultTableModel.appendRows(listCompareResult);
	}

	/**
	 * Generate plugin and driver data for deployment
	 *
	 */
	public void generatePluginAndDriverData() {
		// Walks the rows and, for each checked row, reads the source (column 2) and target (column
		// 3), treating a null cell as an empty string. It then hands the row to
		// addPluginAndDriverData for sorting into the plugin or driver list.
		int rowCount = compareResultTable.getRowCount();
		TableModel tableModel = compareResultTable.getModel();
		for (int i = 0; i < rowCount; i++) {
			if (((LibraryCompareResultTableModel) tableModel).getRow(i).isChecked()) {
				String sourceValue = tableModel.getValueAt(i, 2) != null ? tableModel.getValueAt(i, 2).toString() : "";
				String remoteValue = tableModel.getValueAt(i, 3) != null ? tableModel.getValueAt(i, 3).toString() : "";
				addPluginAndDriverData(tableModel, i, sourceValue, remoteValue);
			}
		}
	}

	/**
	 * The row's type cell is compared with the localized plugin and driver labels, and rows of any
	 * other type, or with an empty source, are skipped. An empty target falls back to the source:
	 * source "a.jar" with no target gives "a.jar###a.jar", and with target "b.jar" it gives
	 * "a.jar###b.jar".
	 */
	private void addPluginAndDriverData(TableModel tableModel, int i, String sourceValue, String remoteValue) {
		if ((BasePanel.getLangString("LibraryManager.Type.Plugin").equals(tableModel.getValueAt(i, 1)))
				&& StringUtil.isSet(sourceValue)) {
			if (StringUtil.isSet(remoteValue)) {
				this.pluginData.add(sourceValue + "###" + remoteValue);
			} else {
				this.pluginData.add(sourceValue + "###" + sourceValue);
			}
		} else if ((BasePanel.getLangString("LibraryManager.Type.Driver").equals(tableModel.getValueAt(i, 1)))
				&& StringUtil.isSet(sourceValue)) {
			if (StringUtil.isSet(remoteValue)) {
				this.driverData.add(sourceValue + "###" + remoteValue);
			} else {
				this.driverData.add(sourceValue + "###" + sourceValue);
			}
		}
	}

	/**
	 * Adds one report entry per ResultData. A deployed result gets the affected and modified file
	 * names, and a failed result gets its description. Every entry carries the remote user name
	 * and "ip:port" of the target.
	 */
	@Override
	protected WizardProtocol getWizardProtocol(RemoteSystemDetails remoteSystem, DeployData deployData,
			WizardProtocol report, List<ResultData> resultDataList) {
		// Generate Deployment Report.
		report.setReportType("DeployReportType.Library");

		String targetSystemUrl = remoteSystem.getDeploymentServerIp() + ":" + remoteSystem.getDeploymentServerPort();
		// Makes the restart warning appear at most once, at the first deployed result; if nothing
		// was deployed, no warning is added.
		boolean isWarning = true;

		for (ResultData resultData : resultDataList) {
			if (isWarning && resultData.isDeployed()) {
				// if at least one library was deployed, we need to restart the PE
				report.addWarningToReport("RestartPE.Info", new String[] { targetSystemUrl });
				isWarning = false;
			}
			WizardProtocolResult result = new WizardProtocolResult(resultData.getResultType());

			if (resultData.isDeployed()) {
				result.setDescription("DeployReport.Library.Info.Deployed",
						new String[] { resultData.getAffectedFile(), resultData.getModifiedFile() });
			} else {
				result.setDescription("DeployReport.Library.Info.Deployed.Error",
						new String[] { resultData.getDescription() });
			}

			result.setUser(remoteSystem.getUserName());
			result.setTargetSystem(targetSystemUrl);

			report.addResult(result);
		}

		return report;
	}

	@Override
	protected void setNextPanel() {
		// After this page the wizard goes to "DeploySummary".
		this.getSequenceManager().setNext(LIBRARY_PANEL_COMPARE, "DeploySummary");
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

		DeployData deployData = new DeployData();
		// The library names travel in the plugin and driver fields, not in the data field.
		deployData.setData("");
		deployData.setType(LIBRARY_DEPLOY); // Library deployment

		// Cleared so the entries reflect only the rows checked right now.
		this.pluginData.clear();
		this.driverData.clear();

		generatePluginAndDriverData();

		// Entries are joined by "@@@"; for example, two plugins give
		// "a.jar###a.jar@@@b.jar###c.jar".
		deployData.setPluginData(StringUtil.implode("@@@", getPluginData()));
		deployData.setDriverData(StringUtil.implode("@@@", getDriverData()));
		// If no checked row produced an entry, an error is returned and no deployment starts.
		if (StringUtil.isNotSet(deployData.getDriverData()) && StringUtil.isNotSet(deployData.getPluginData())) {
			return errors.addError(getLangString("MissingLibraryNames"));
		}
		// The summary is stored before the deployment thread is created.
		getModel().setProperty(new ObjectProperty("Summary", deployData));
		DeploymentThread workerThread = new DeploymentThread(remoteSystem, deployData, "deploy_library");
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
