/*
 * Shows collected validation protocols in a frame split vertically into an overview table of
 * reports and a details table of the selected report's results. Reports live in one static list
 * shared by every instance; addReport and removeReport change only that list, and reloadReportList
 * copies the entries visible to the current user into the overview and selects the last one.
 * Selecting an overview row refills the details table, and selecting a details row whose third
 * column holds an element path opens that workflow or module and calls setVisible again. Divider
 * position and column widths are restored from workspace properties on every setVisible call and
 * saved when the dialog closes.
 */
package com.velnonex.ibis.configuration.workflowtool.dialogs.report;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.ui.frame.AbstractInfoFrame;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.table.TableSorter;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.ReportDialogOptions;
import com.velnonex.ibis.configuration.workflowtool.dialogs.report.tables.ReportDetailsTable;
import com.velnonex.ibis.configuration.workflowtool.dialogs.report.tables.ReportDetailsTableModel;
import com.velnonex.ibis.configuration.workflowtool.dialogs.report.tables.ReportOverviewTable;
import com.velnonex.ibis.configuration.workflowtool.dialogs.report.tables.ReportOverviewTableModel;
import com.velnonex.ibis.configuration.workflowtool.dialogs.validation.WorkflowAndModuleDisplayer;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.protocol.WizardProtocol;
import com.velnonex.ibis.utils.protocol.WizardProtocolResult;
import com.velnonex.ibis.utils.protocol.WizardProtocolResultElementPath;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ReportDialog extends AbstractInfoFrame {

	private final WorkflowAndModuleDisplayer workflowAndModuleDisplayer = new WorkflowAndModuleDisplayer();

	/**
	 * Listens on both the row and the column selection model of the details table, so moving the
	 * selection to another column of the same row also fires navigation.
	 */
	private class ReportDetailsTableSelectionListener implements ListSelectionListener {

		@Override
		public void valueChanged(ListSelectionEvent e) {
			// Intermediate events while a selection is still changing do nothing; only the final
			// event acts.
			if (e.getValueIsAdjusting()) {
			} else {
				if (fDetailsTable.getSelectedRowCount() > 0) {
					Object value = fDetailsTable.getModel().getValueAt(fDetailsTable.getSelectedRow(), 2);
					if (value instanceof WizardProtocolResultElementPath) {
						WizardProtocolResultElementPath path = (WizardProtocolResultElementPath) value;
						showToolsetElementPath(path);
						showReportDialog();
					}
				}
			}
		}

	}


	private static final IBISTracer Tracer = IBISTracer.getTracer(ReportDialog.class);

	/**
	 * Static and shared by all dialogs; entries stay until removeReport takes them out.
	 */
	private static final List<WizardProtocol> fReportList = new ArrayList<WizardProtocol>();

	/**
	 * A null report is ignored; any other report is appended, so the newest report is last.
	 */
	public static void addReport(WizardProtocol theReport) {
		if (theReport == null) {
			return;
		}
		fReportList.add(theReport);
	}

	public static String getDate(Date date) {
		if (date == null) {
			return "";
		}
		DateFormat df = new SimpleDateFormat("HH:mm:ss:SSS dd.MM.yyyy");
		return df.format(date);
	}

	/**
	 * open a new report dialog and show it
	 */
	public static void openDialog() {
		ReportDialog dialog = new ReportDialog();
		dialog.setVisible(true);
		return;
	}

	/** the table which show a list of all reports */
	private ReportOverviewTable fOverviewTable = null;
	/** the table which show the details of each report */
	private ReportDetailsTable fDetailsTable = null;
	/** the split pane between the overview and the details table */
	private JSplitPane tableSplitter = null;

	public ReportDialog() {
		this(BasePanel.myIBISConfigurationSuite);
	}

	/**
	 * reloadReportList, reached through prepareComponents, dereferences fOverviewTable, which is
	 * only assigned when the input pane is built; the calls must keep this order.
	 */
	public ReportDialog(Frame theParent) {
		super(theParent, false);
		this.setIconImage(BasePanel.myIBISConfigurationSuite.getIconImage());
		buildDialog();
		setTitle(getDialogTitle());
		prepareComponents();
		setPersistableDialogBounds(ReportDialogOptions.Bounds);
		this.setLocationRelativeToOwner();
	}

	@Override
	protected JComponent createCancelButtonPane() {
		List<AbstractButton> buttonList = createButton();
		// Only the first button of the list returned by createButton is placed in the panel.
		return new DialogButtonsPanel(buttonList.get(0));
	}

	@Override
	public String getHelpIdentifier() {
		return "ToolsetReports";
	}

	@Override
	protected void closeDialog() {
		// Widths are read from the live column models, so they are saved before the base class
		// closes the frame.
		saveSettings();
		super.closeDialog();
	}

	@Override
	protected JComponent createInputPane() {
		JPanel theInputPane = new JPanel(new BorderLayout(5, 5));
		theInputPane.setBorder(INPUT_PANE_BORDER);

		JPanel reportOverviewPanel = createReportOverviewPanel();
		JPanel reportDetailsPanel = createReportDetailsPanel();
		// Both halves get the same preferred size and the split pane's 0.5 resize weight shares
		// extra height equally between them.
		Dimension minimumSize = new Dimension(600, 50);
		reportOverviewPanel.setPreferredSize(minimumSize);
		reportDetailsPanel.setPreferredSize(minimumSize);
		tableSplitter = (JSplitPane) IBISComponentFactory
				.createVerticalSplitPane(reportOverviewPanel, reportDetailsPanel)
				.withName("Table");
		tableSplitter.setResizeWeight(0.5);
		theInputPane.add(tableSplitter, BorderLayout.CENTER);
		return theInputPane;
	}

	private JPanel createReportDetailsPanel() {
		JPanel reportDetailsPanel = new JPanel(new BorderLayout(5, 5));
		fDetailsTable = new ReportDetailsTable();
		fDetailsTable.getSelectionModel().addListSelectionListener(new ReportDetailsTableSelectionListener());
		// Registering on the column selection model too means a click on another cell of the
		// already selected row still triggers navigation.
		fDetailsTable.getColumnModel().getSelectionModel().addListSelectionListener(new ReportDetailsTableSelectionListener());
		TableSorter.applyTo(fDetailsTable);
		reportDetailsPanel.add(new TableDecorator(fDetailsTable), BorderLayout.CENTER);
		return reportDetailsPanel;
	}

	private JPanel createReportOverviewPanel() {
		JPanel reportOverviewPanel = new JPanel(new BorderLayout(5, 5));
		fOverviewTable = new ReportOverviewTable(this);
		fOverviewTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				// overviewReportSelected skips adjusting events, but showReportDialog still runs
				// for every event, and each of its setVisible calls reapplies the saved divider
				// and column widths.
				overviewReportSelected(e);
				showReportDialog();
			}
		});
		TableSorter.applyTo(fOverviewTable);
		TableDecorator decorator = new TableDecorator(fOverviewTable) {
			@Override
			public void addActionsToToolBar(IBISJToolBar toolbar) {
				super.addActionsToToolBar(toolbar);
				// The indexes 0, 1 and 2 put the load button, store button and a separator ahead
				// of the actions the base decorator adds.
				toolbar.add(
						ComponentUtils.createButton(fOverviewTable.getLoadReportAction(), "LoadProtocol"),
						0);
				toolbar.add(
						ComponentUtils.createButton(fOverviewTable.getStoreReportAction(), "StoreProtocol"),
						1);
				toolbar.add(new JToolBar.Separator(null), 2);
			}
		};
		reportOverviewPanel.add(decorator, BorderLayout.CENTER);
		return reportOverviewPanel;
	}

	@Override
	protected String getDialogDescription() {
		return BasePanel.getLangString("ReportDialog.Description");
	}

	@Override
	protected String getDialogTitle() {
		return BasePanel.getLangString("ReportDialog.Title");
	}

	private WizardProtocolResult getSelectedResult() {
		final int selectedRow = fDetailsTable.getSelectedRow();
		if (selectedRow == -1) {
			return null;
		}

		return ((ReportDetailsTableModel) fDetailsTable.getBaseTableModel()).getRow(selectedRow);
	}

	public void reloadReportList() {
		// The overview is rebuilt from scratch, so reports removed from the shared list disappear
		// only when this runs.
		fOverviewTable.getBaseTableModel().deleteAllRows();

		if (!fReportList.isEmpty()) {
			for (WizardProtocol report : fReportList) {
				// A report is listed when it has no user set or when its user equals the current
				// user's name; reports of other users are skipped.
				if (!StringUtil.isNotSet(report.getUser()) && !CurrentUser.getName().equals(report.getUser())) {
					continue;
				}
				((ReportOverviewTableModel) fOverviewTable.getBaseTableModel()).appendRow(report);
			}
			// Selecting the last row, the most recently added visible report, lets the overview
			// listener fill the details table if the selection changes.
			fOverviewTable.setSelectedRow(fOverviewTable.getRowCount() - 1, true);
		}
	}

	void overviewReportSelected(ListSelectionEvent e) {
		if (e.getValueIsAdjusting()) {
			return;
		}

		showReportDetails();
	}

	private void prepareComponents() {
		reloadReportList();
	}

	/**
	 * Only the shared list changes, each report removed by equality once; the overview keeps
	 * showing those rows until reloadReportList runs.
	 */
	public void removeReport(List<WizardProtocol> theSelectedReports) {
		if ((theSelectedReports == null) || theSelectedReports.isEmpty()) {
			return;
		}

		for (WizardProtocol report : theSelectedReports) {
			fReportList.remove(report);
		}

	}

	private void restoreSettings() {
		// Restores what saveSettings stored; it assumes the overview has at least three columns
		// and the details table at least four, and unlike saveSettings any failure here is not
		// caught.
		int dividerLocation = WorkSpace.getIntegerProperty(ReportDialogOptions.ListAndDetailsDividerLocation);
		tableSplitter.setDividerLocation(dividerLocation);

		fOverviewTable.getColumnModel().getColumn(0).setPreferredWidth(WorkSpace.getIntegerProperty(ReportDialogOptions.OverviewColumnWidthType));
		fOverviewTable.getColumnModel().getColumn(1).setPreferredWidth(WorkSpace.getIntegerProperty(ReportDialogOptions.OverviewColumnWidthFile));
		fOverviewTable.getColumnModel().getColumn(2).setPreferredWidth(WorkSpace.getIntegerProperty(ReportDialogOptions.OverviewColumnWidthDate));

		fDetailsTable.getColumnModel().getColumn(0).setPreferredWidth(WorkSpace.getIntegerProperty(ReportDialogOptions.DetailColumnWidthType));
		fDetailsTable.getColumnModel().getColumn(1).setPreferredWidth(WorkSpace.getIntegerProperty(ReportDialogOptions.DetailColumnWidthDescription));
		fDetailsTable.getColumnModel().getColumn(2).setPreferredWidth(WorkSpace.getIntegerProperty(ReportDialogOptions.DetailColumnWidthLink));
		fDetailsTable.getColumnModel().getColumn(3).setPreferredWidth(WorkSpace.getIntegerProperty(ReportDialogOptions.DetailColumnWidthDate));
	}

	private void saveSettings() {
		// Actual column widths are stored, and restoreSettings applies them as preferred widths.
		try {
			WorkSpace.setIntegerProperty(ReportDialogOptions.ListAndDetailsDividerLocation,
					tableSplitter.getDividerLocation());

			WorkSpace.setIntegerProperty(ReportDialogOptions.OverviewColumnWidthType,
					fOverviewTable.getColumnModel().getColumn(0).getWidth());
			WorkSpace.setIntegerProperty(ReportDialogOptions.OverviewColumnWidthFile,
					fOverviewTable.getColumnModel().getColumn(1).getWidth());
			WorkSpace.setIntegerProperty(ReportDialogOptions.OverviewColumnWidthDate,
					fOverviewTable.getColumnModel().getColumn(2).getWidth());

			WorkSpace.setIntegerProperty(ReportDialogOptions.DetailColumnWidthType,
					fDetailsTable.getColumnModel().getColumn(0).getWidth());
			WorkSpace.setIntegerProperty(ReportDialogOptions.DetailColumnWidthDescription,
					fDetailsTable.getColumnModel().getColumn(1).getWidth());
			WorkSpace.setIntegerProperty(ReportDialogOptions.DetailColumnWidthLink,
					fDetailsTable.getColumnModel().getColumn(2).getWidth());
			WorkSpace.setIntegerProperty(ReportDialogOptions.DetailColumnWidthDate,
					fDetailsTable.getColumnModel().getColumn(3).getWidth());
		} catch (Exception e) {
			// Any failure is only logged, so closing continues even if some settings were not
			// stored.
			Tracer.error("saveSettings()", e);
		}
	}

	@Override
	public void setVisible(boolean visible) {
		// Runs for both showing and hiding, and again each time a selection calls
		// showReportDialog.
		restoreSettings();
		super.setVisible(visible);
	}

	private void showReportDetails() {
		// The details are cleared first, so with no overview selection the details table stays
		// empty.
		fDetailsTable.getBaseTableModel().deleteAllRows();

		final int selectedRow = fOverviewTable.getSelectedRow();
		if (selectedRow == -1) {
			return;
		}

		WizardProtocol report = ((ReportOverviewTableModel) fOverviewTable.getBaseTableModel()).getRow(selectedRow);

		// Each result of the selected report becomes one details row, in the report's own order.
		for (WizardProtocolResult result : report.getResultList()) {
			((ReportDetailsTableModel) fDetailsTable.getBaseTableModel()).appendRow(result);
		}
	}

	void showToolsetElementPath(WizardProtocolResultElementPath theValue) {
		String workflowFileName = theValue.getWorkflow();
		// A workflow with a module id selects the module by id; a workflow without one selects by
		// module; with no workflow, the module is shown on its own.
		if (StringUtil.isSet(workflowFileName)) {
			if (StringUtil.isSet(theValue.getModuleId())) {
				workflowAndModuleDisplayer.showWorkflowAndSelectModuleById(workflowFileName, theValue.getModuleId());
			} else {
				workflowAndModuleDisplayer.showWorkflowAndSelectModules(workflowFileName, theValue.getModule());
			}
		} else {
			workflowAndModuleDisplayer.showModule(theValue.getModule());
		}
	}

	void showReportDialog() {
		this.setVisible(true);
	}

	@Override
	public String getComponentName() {
		return "Report";
	}
}
