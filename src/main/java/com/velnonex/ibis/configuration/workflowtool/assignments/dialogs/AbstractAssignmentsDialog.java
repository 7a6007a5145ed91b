/*
 * Edits a list of assignments in a dialog, working on a copy of the given AssignmentParams so the
 * caller's object is written only by saveData. createInputPane builds a docking window whose
 * centre holds a vertical split pane: the overview table on top and, for a single selected row, an
 * editor panel below it; test-mode input, end-result and namespace panels are docked on the right.
 * Listeners registered in initChangeListeners keep the copy's assignment list in step with the
 * table model, load the selected row into the editor and recompute test results while test mode is
 * on. closeDialog persists the docking layout and divider position and clears test data.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments.dialogs;

import com.velnonex.ibis.configuration.ui.border.ComponentTitledBorder;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.docking.ISToolWindowManager;
import com.velnonex.ibis.configuration.ui.frame.AbstractFrame;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Destructor;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.AssignmentsDialogOptions;
import com.velnonex.ibis.configuration.utils.xmltree.MimeTypes;
import com.velnonex.ibis.configuration.utils.xpath.NamespaceTable;
import com.velnonex.ibis.configuration.workflowtool.assignments.AssignmentParams;
import com.velnonex.ibis.configuration.workflowtool.assignments.AssignmentTestResultManager;
import com.velnonex.ibis.configuration.workflowtool.assignments.AssignmentTestResultValue;
import com.velnonex.ibis.configuration.workflowtool.assignments.BasicAssignmentValidator;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.AbstractAssignmentPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.AssignmentTestResultPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.TestModeEndResultPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.TestModeInputDataPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.tables.AbstractAssignmentsOverviewTable;
import com.velnonex.ibis.configuration.workflowtool.assignments.tables.AssignmentsOverviewTableRow;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.assignments.I_Assignments;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.variable.CombinedScopeVariableDefinitions;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.plaf.basic.BasicSplitPaneUI;

import org.noos.xing.mydoggy.ToolWindowAnchor;

/**
 * Subclasses supply the overview table and the assignment editor through
 * createAssignmentsOverviewTable and createAssignmentPanel, which createInputPane calls in that
 * order.
 */
public abstract class AbstractAssignmentsDialog extends AbstractFrame {

	private static final long serialVersionUID = 1L;
	/**
	 * Both language keys also serve as tool window ids: they are passed to addToolWindow and
	 * looked up again with getToolWindowById in EnabledTestModeAction.
	 */
	private static final String LANGKEY_TESTMODE_INPUT_DATA_PANEL = "ModuleDataAssignments.Edit.Dialog.TabName.TestModeInputData";
	private static final String LANGKEY_TESTMODE_END_RESULT_PANEL = "ModuleDataAssignments.Edit.Dialog.TabName.TestModeEndResult";
	/**
	 * The original is read by the constructor and written only in saveData; every edit, listener
	 * and test run works on copiedAssignmentParams.
	 */
	private final AssignmentParams origAssignmentParams;
	private final AssignmentParams copiedAssignmentParams;
	private ISToolWindowManager toolWindowManager;
	protected NamespaceTable nsTable = null;
	protected TableDecorator nsTableDecorator;
	protected AbstractAssignmentsOverviewTable assignmentsOverviewTable;
	protected AbstractAssignmentPanel assignmentPanel;
	private IBISJPanel selectedAssignmentResultPanel;
	private AssignmentTestResultPanel assignmentTestResultPanel;
	protected IBISJCheckBox enableValidationCB;
	private JSplitPane mainSplitPane;
	/**
	 * Divider position of mainSplitPane to restore when the editor panel is shown again; loaded
	 * from the workspace in the constructor and stored back in closeDialog.
	 */
	private int lastMainSplitPaneDividerLocation;
	private JSplitPane selectedAssignmentSplitPane;
	protected TestModeInputDataPanel testModeInputDataPanel;
	/**
	 * Static, so it is shared by every instance: createInputPane builds it only while it is still
	 * null and later dialogs reuse it.
	 */
	protected static TestModeEndResultPanel testModeEndResultPanel;
	private final transient AssignmentTestResultManager testResultManager;
	/**
	 * While true, handleRowChange returns at once, so a selection change does not load the row
	 * into assignmentPanel.
	 */
	protected boolean suppressRowChangeHandling = false;
	protected boolean selectedAssignmentPanelVisible = false;
	private boolean testModeEnabled = false;
	private final transient BasicAssignmentValidator basicAssignmentValidator;

	/**
	 * createTestResultManager is overridable and runs inside this constructor, so an override
	 * executes before any field of the subclass has been initialised.
	 */
	public AbstractAssignmentsDialog(Component parent, AssignmentParams assignmentParams) {
		super(parent, true, true, true);
		this.origAssignmentParams = assignmentParams;
		// The copy must exist before createTestResultManager runs, because that method reads it
		// back through getAssignmentsParams.
		this.copiedAssignmentParams = assignmentParams.copy();
		testResultManager = createTestResultManager();
		lastMainSplitPaneDividerLocation =
				WorkSpace.getIntegerProperty(AssignmentsDialogOptions.DividerLocation);
		basicAssignmentValidator =  new BasicAssignmentValidator(copiedAssignmentParams);
	}

	protected AssignmentTestResultManager createTestResultManager() {
		return new AssignmentTestResultManager(getAssignmentsParams());
	}

	public AssignmentParams getAssignmentsParams() {
		return copiedAssignmentParams;
	}

	protected AssignmentParams getOriginalAssignmentsParams() {
		return origAssignmentParams;
	}

	protected I_Assignments getAssignments() {
		return copiedAssignmentParams.getAssignments();
	}

	@Override
	protected JComponent createInputPane() {
		// Create window for dockable tabs
		toolWindowManager = new ISToolWindowManager("AssignmentsDialog.xml");
		toolWindowManager.setBorder(INPUT_PANE_BORDER);
		// Create AssignmentsOverviewTable
		assignmentsOverviewTable = createAssignmentsOverviewTable();
		// Wrap AssignmentsOverviewTable in a decorator whose toolbar gets the additional dialog actions
		TableDecorator assignmentsOverviewTableDec = new TableDecorator(assignmentsOverviewTable) {
			private static final long serialVersionUID = 1L;
			@Override
			public void addActionsToToolBar(IBISJToolBar toolBar) {
				super.addActionsToToolBar(toolBar);
				AbstractAssignmentsDialog.this.adaptTableToolBar(toolBar);
			}
		};
		// The table is given extra height when there are no assignments, since fillDialogFields
		// then leaves the editor panel hidden: empty gives 200 + 225 = 425 pixels, otherwise 200.
		assignmentsOverviewTable.setPreferredScrollableViewportSize(new Dimension(740, 200 + (getAssignments().isEmpty() ? 225 : 0)));
		// Create field for namespaces
		nsTable = new NamespaceTable();
		nsTableDecorator = new TableDecorator(nsTable);
		// create tabs of the dockable tab window
		testModeInputDataPanel = createTestModeInputDataTabPanel();
		// Only the first dialog creates the shared end-result panel, so
		// createTestModeEndResultPanel is not called again by later instances.
		if(testModeEndResultPanel == null) {
			testModeEndResultPanel = createTestModeEndResultPanel();
		}
		// Create the selectedAssignmentPanel (used as the bottom component of the mainSplitPane)
		initSelectedAssignmentPanel();
		// Create mainSplitPanePanel (contains mainSplitPane and optionally additional components above the main
		// split pane).
		IBISJPanel mainPanel = new IBISJPanel(new BorderLayout());
		// Create mainSplitPane
		mainSplitPane = (JSplitPane) IBISComponentFactory.createVerticalSplitPane().withName("Main");
		// A resize weight of 1 gives all extra height to the overview table and keeps the editor
		// panel at its size.
		mainSplitPane.setResizeWeight(1);
		mainSplitPane.setBorder(BorderFactory.createEmptyBorder());
		mainSplitPane.setTopComponent(assignmentsOverviewTableDec);
		mainPanel.add(mainSplitPane, BorderLayout.CENTER);
		// Add components above the main split pane (if there are some)
		IBISJPanel aboveMainSplitPanePanel = createPanelAboveAssignmentsTable();
		// The optional panel sits north of the split pane and takes no part in the divider logic.
		if (aboveMainSplitPanePanel != null) {
			mainPanel.add(aboveMainSplitPanePanel, BorderLayout.NORTH);
		}
		// add main panel and tabs to the dockable tab window
		toolWindowManager.setContent("AssignmentsDialog.Content", mainPanel);
		toolWindowManager.addToolWindow(LANGKEY_TESTMODE_END_RESULT_PANEL, null, testModeEndResultPanel, ToolWindowAnchor.RIGHT);
		toolWindowManager.addToolWindow(LANGKEY_TESTMODE_INPUT_DATA_PANEL, null, testModeInputDataPanel, ToolWindowAnchor.RIGHT);
		// All three tool windows dock on the right; the namespaces window uses its language key as
		// id, like the two test-mode windows.
		toolWindowManager.addToolWindow("ModuleDataAssignments.Edit.Dialog.TabName.Namespaces", null, createNamespacesTabPanel(), ToolWindowAnchor.RIGHT);
		addCustomToolWindows(toolWindowManager);
		// Listeners are registered last because their lambdas reach testModeInputDataPanel,
		// assignmentPanel and nsTable, which are all set by this point.
		initChangeListeners();
		// restore the window layout later on the event dispatch thread
		SwingUtilities.invokeLater(() -> { toolWindowManager.restore(); });

		return toolWindowManager;
	}

	/**
	 * Creates a panel containing additional components that should be displayed above the overview table.
	 * This method can be overridden by sub classes if needed.
	 *
	 * @return the created panel or null if no such panel should be created
	 */
	protected IBISJPanel createPanelAboveAssignmentsTable() {
		return null;
	}

	protected void addCustomToolWindows(ISToolWindowManager toolWindowManager) {
		// does nothing, can be overwritten in subclasses to add custom tabs (docking windows)
	}

	private void initSelectedAssignmentPanel() {
		assignmentPanel = createAssignmentPanel();
		assignmentPanel.setTable(assignmentsOverviewTable);
		assignmentPanel.setTestResultManager(testResultManager);
		// Create assignmentOptionsPanel
		IBISJPanel assignmentOptionsPanel = new IBISJPanel(new RowLayout());
		enableValidationCB = IBISComponentFactory
				.createCheckBox(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.EnableValidation"))
				.withName("EnableValidation");
		// Writes the flag into the copied assignments and recomputes test results; an ItemListener
		// fires only on an actual state change, including the one made by setSelected in
		// fillDialogFields.
		enableValidationCB.addItemListener(e -> {getAssignments().setValidationEnabled(enableValidationCB.isSelected()); updateTestResults();});
		assignmentOptionsPanel.add(enableValidationCB);
		// Create selectedAssignmentDataPanel (contains assignmentPanel and assignmentOptionsPanel)
		DialogGroupPanel selectedAssignmentDataPanel = new DialogGroupPanelWithCustomBorder(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.EntryShown"));
		selectedAssignmentDataPanel.add(Box.createVerticalStrut(5), BorderLayout.NORTH);
		selectedAssignmentDataPanel.add(assignmentPanel, BorderLayout.CENTER);
		selectedAssignmentDataPanel.add(assignmentOptionsPanel, BorderLayout.SOUTH);
		// Create assignmentTestResultPanel & selectedAssignmentResultPanel (contains assignmentTestResultPanel)
		assignmentTestResultPanel = new AssignmentTestResultPanel();
		selectedAssignmentResultPanel = new IBISJPanel(new BorderLayout());
		selectedAssignmentResultPanel.add(Box.createVerticalStrut(2), BorderLayout.NORTH);
		selectedAssignmentResultPanel.add(assignmentTestResultPanel, BorderLayout.CENTER);
		// Create selectedAssignmentSplitPane (contains selectedAssignmentDataPanel on top and selectedAssignmentResultPanel
		// as the bottom component)
		selectedAssignmentSplitPane = (JSplitPane) IBISComponentFactory.createVerticalSplitPane().withName("SelectedAssignment");
		selectedAssignmentSplitPane.setResizeWeight(1);
		selectedAssignmentSplitPane.setBorder(BorderFactory.createEmptyBorder());
		 // hide divider (as the divider should only be shown when the result panel is visible at the bottom)
		((BasicSplitPaneUI)selectedAssignmentSplitPane.getUI()).getDivider().setVisible(false);
		selectedAssignmentSplitPane.setTopComponent(selectedAssignmentDataPanel);
	}

	protected abstract AbstractAssignmentPanel createAssignmentPanel();

	private void initChangeListeners() {
		// register TableModelListener at the assignmentsOverviewTable
		assignmentsOverviewTable.getTM().addTableModelListener(e -> {
			// Only structural changes are handled: inserts, deletes, or an update spanning several
			// rows such as fireTableDataChanged (first row 0, last Integer.MAX_VALUE); a
			// single-row update does not reach this branch.
			if (e.getType() == TableModelEvent.INSERT
					|| e.getType() == TableModelEvent.DELETE
					|| (e.getType() == TableModelEvent.UPDATE && e.getFirstRow() != e.getLastRow())) {
				if (testModeEnabled) {
					// Test results are recomputed from the first changed row onward before the
					// copy's list is replaced.
					testResultManager.updateTestResults(e.getFirstRow());
				}
				// Keeps the copied assignment list equal to the table model's data after every
				// structural change.
				copiedAssignmentParams.getAssignments().setAssignmentList(assignmentsOverviewTable.getTM().getData());
			}
		});
		// register ListSelectionListener at the selectionModel of the assignmentsOverviewTable
		assignmentsOverviewTable.getSelectionModel().addListSelectionListener(e -> {
			// Intermediate events of a drag selection are ignored; only the final selection is
			// handled.
			if (!e.getValueIsAdjusting()) {
				int selectedRow = assignmentsOverviewTable.getSelectedRow();
				// With exactly one selected row the editor shows that row; with none or several
				// selected it is hidden.
				if (assignmentsOverviewTable.getSelectedRowCount() == 1) {
					handleRowChange(selectedRow);
					if (selectedAssignmentPanelVisible == false) {
						setSelectedAssignmentPanelVisible(true);
					}
					AbstractBaseTableModel<?> baseTableModel = (AbstractBaseTableModel<?>) assignmentsOverviewTable.getBaseTableModel();
					// A true entry in the swap map marks the row as flagged; the flag is consumed
					// once the row is selected and then removed from the map.
					if(!baseTableModel.getSwapVariableActionMap().isEmpty() && baseTableModel.getSwapVariableActionMap().containsKey(selectedRow)) {
						if(baseTableModel.getSwapVariableActionMap().get(selectedRow).booleanValue()) {
							//deactivate flag after assignment was selected
							baseTableModel.getSwapVariableActionMap().put(selectedRow, Boolean.valueOf(false));
							baseTableModel.getSwapVariableActionMap().remove(Integer.valueOf(selectedRow));
						}
					}
				}
				else if (selectedAssignmentPanelVisible) {
					// saveCurrentAssignment is called before the panel is removed from the split
					// pane.
					assignmentPanel.saveCurrentAssignment();
					setSelectedAssignmentPanelVisible(false);
				}
			}
		});
		// register params changed listener at the assignmentsOverviewTable & assignmentPanel
		AssignmentParams.AssignmentParamsChangedListener paramsChangedListener = new AssignmentParams.AssignmentParamsChangedListener() {

			@Override
			public void variablesChanged() {
				testModeInputDataPanel.reloadVariablesTable();
				assignmentPanel.refreshVariableLists();
			}

			@Override
			public void namespacesChanged() {
				nsTable.setNamespaces(getAssignmentsParams().getNamespaces());
			}

			@Override
			public void assignmentChanged(int assignmentIndex) {
				// Outside test mode no results exist, so a changed assignment needs no
				// recomputation.
				if (testModeEnabled) {
					testResultManager.updateTestResults(assignmentIndex);
					showTestResult(assignmentIndex);
				}
			}
		};
		assignmentsOverviewTable.addAssignmentParamsChangedListener(paramsChangedListener);
		assignmentPanel.addAssignmentParamsChangedListener(paramsChangedListener);
		// register property change listener at the testModeInputDataPanel 
		testModeInputDataPanel.addPropertyChangeListener("TestModePanel.TestData", e -> {
			updateTestResults();
		});
		// Only variablesChanged is overridden, so variable edits made in the input data panel
		// refresh the editor's lists without reloading that panel's own table.
		testModeInputDataPanel.addAssignmentParamsChangedListener(new AssignmentParams.AssignmentParamsChangedAdapter() {
			@Override
			public void variablesChanged() {
				assignmentPanel.refreshVariableLists();
			}		
		});
	}

	private IBISJPanel createNamespacesTabPanel() {
		IBISJPanel nsTablePanel = new IBISJPanel(new BorderLayout());
		IBISJPanel nsPanelLabelPanel = new IBISJPanel(new FlowLayout(FlowLayout.LEADING));
		IBISJLabel nsLabel = new IBISJLabel(BasePanel.getLangString("XPathAssistantDialog.UsedNamespaces"));
		nsPanelLabelPanel.add(nsLabel);
		nsTablePanel.add(nsPanelLabelPanel, BorderLayout.NORTH);
		nsTablePanel.add(nsTableDecorator, BorderLayout.CENTER);
		return nsTablePanel;
	}

	protected TestModeInputDataPanel createTestModeInputDataTabPanel() {
		return new TestModeInputDataPanel(getAssignmentsParams());
	}

	protected TestModeEndResultPanel createTestModeEndResultPanel() {
		return new TestModeEndResultPanel(getAssignmentsParams(), false);
	}

	/**
	 * On hide the divider position is read before the bottom component is removed, because
	 * removing it moves the divider; on show that saved position is reapplied.
	 */
	public void setSelectedAssignmentPanelVisible(boolean setVisible) {
		if (setVisible) {
			mainSplitPane.setBottomComponent(selectedAssignmentSplitPane);
			mainSplitPane.setDividerLocation(lastMainSplitPaneDividerLocation);
			selectedAssignmentPanelVisible = true;
		}
		else {
			lastMainSplitPaneDividerLocation = mainSplitPane.getDividerLocation();
			mainSplitPane.remove(selectedAssignmentSplitPane);
			selectedAssignmentPanelVisible = false;
		}
		mainSplitPane.revalidate();
		repaint();
	}

	public AbstractAssignmentPanel getAssignmentPanel() {
		return assignmentPanel;
	}

	public void toggleTestModeEnabled() {
		setTestModeEnabled(!testModeEnabled);
	}

	/**
	 * Returning on an unchanged value keeps adaptDialogLayoutToTestModeSetting from shifting the
	 * divider twice in the same direction.
	 */
	public void setTestModeEnabled(boolean enabled) {
		if (enabled == testModeEnabled) {
			return;
		}
		testModeEnabled = enabled;
		if (testModeEnabled) {
			selectedAssignmentSplitPane.setBottomComponent(selectedAssignmentResultPanel);
			// A negative location makes JSplitPane reset the divider to honour the top component's
			// preferred size.
			selectedAssignmentSplitPane.setDividerLocation(-1);
			((BasicSplitPaneUI)selectedAssignmentSplitPane.getUI()).getDivider().setVisible(true);
		}
		else {
			selectedAssignmentSplitPane.remove(selectedAssignmentResultPanel);
			((BasicSplitPaneUI)selectedAssignmentSplitPane.getUI()).getDivider().setVisible(false);
		}
		// The layout is adapted before revalidation, and results are recomputed last, so
		// updateTestResults clears or fills panels that are already laid out.
		adaptDialogLayoutToTestModeSetting();
		mainSplitPane.revalidate();
		updateTestResults();
	}

	/**
	 * Walks the rows in table order and returns true on the first row whose source exception (or,
	 * when that is null, its target exception) mentions an uninitialised variable.
	 */
	private boolean isTestModeInitialDataNeeded() {
		// The initial data stream is taken from the source-side execution data of row 0.
		boolean initialDataStreamEmpty = testResultManager.getExecutionDataOnSourceSide(0).getDataStream().isEmpty();
		boolean assignTargetInputStreamFound = false;
		// return true if assignment result resulted in an exception that contains "uninitializedVariable" in
		// its error message
		for (int i=0; i<assignmentsOverviewTable.getRowCount(); i++) {
			VelnonexException exception = testResultManager.getResultData(i).getSourceException();
			if (exception == null) {
				exception = testResultManager.getResultData(i).getTargetException();
			}
			if (exception != null && exception.getShortMessage().contains("uninitializedVariable")) {
				return true;
			}
			// Example with an empty initial stream: row 0 reads INPUT_DATASTREAM gives true; if
			// row 0 instead writes INPUT_DATASTREAM, a later row reading it no longer counts,
			// because assignTargetInputStreamFound is already set.
			if (initialDataStreamEmpty) {
				AssignmentsOverviewTableRow assignment = assignmentsOverviewTable.getTM().getRow(i);
				if (!assignTargetInputStreamFound && assignment.getFromType() == I_SingleAssignment.From.Type.INPUT_DATASTREAM) {
					// return true if an assignment from input data stream occurs before an assignment to input
					// data stream occurs
					return true;
				}
				else if (assignment.getToType() == I_SingleAssignment.To.Type.INPUT_DATASTREAM) {
					assignTargetInputStreamFound = true;
				}
			}
		}
		return false;
	}

	/**
	 * With test mode off all results are cleared and the end-result panel shows its disabled
	 * state; otherwise the manager gets the current input data and row list and recomputes
	 * everything.
	 */
	protected void updateTestResults() {
		if (!testModeEnabled) {
			testResultManager.clearResults();
			testModeEndResultPanel.setResultUnavailableBecauseTestModeDisabled();
			return;
		}
		// update internal test result manager
		testResultManager.setInitialExecutionData(testModeInputDataPanel.getData());
		testResultManager.setAssignmentsList(assignmentsOverviewTable.getTM().getInternalRowList());
		testResultManager.updateTestResults();
		// display test results
		if (assignmentsOverviewTable.getSelectedRow() >= 0) {
			showTestResult(assignmentsOverviewTable.getSelectedRow());
		}
		else {
			testModeEndResultPanel.showResult(testResultManager.getEndResultData());
		}
	}

	protected AssignmentTestResultManager getTestResultManager() {
		return testResultManager;
	}

	public TestModeInputDataPanel getTestModeInputDataPanel() {
		return testModeInputDataPanel;
	}

	public ISToolWindowManager getToolWindowManager() {
		return toolWindowManager;
	}

	private void adaptDialogLayoutToTestModeSetting() {
		// shift the divider by the height of the result panel (at least 100 pixels)
		int heightOffset = Math.max(selectedAssignmentResultPanel.getHeight(), 100);
		if (testModeEnabled) {
			// give selectedAssignmentResultPanel enough space by setting assignments table to a smaller height
			int newDividerLocation = mainSplitPane.getDividerLocation() - heightOffset;
			// Example: divider at 400 with offset 100 moves to 300; divider at 200 would reach 100
			// and is clamped to 130 so the table keeps some height.
			newDividerLocation = Math.max(newDividerLocation, 130);
			mainSplitPane.setDividerLocation(newDividerLocation);
		}
		else {
			int newDividerLocation = mainSplitPane.getDividerLocation() + heightOffset;
			// When switching off, the divider moves down by the same offset, e.g. 300 + 100 = 400,
			// unless that reaches the maximum location, in which case it is reset to preferred
			// sizes with -1.
			if (newDividerLocation < mainSplitPane.getMaximumDividerLocation()) {
				mainSplitPane.setDividerLocation(newDividerLocation);
			}
			else {
				mainSplitPane.setDividerLocation(-1);
			}
		}
	}

	protected void fillDialogFields() {
		// The editor panel is made visible before the rows are loaded, so the selection of row 0
		// below finds it already attached.
		if (!getAssignments().isEmpty()) {
			setSelectedAssignmentPanelVisible(true);
		}
		assignmentsOverviewTable.getTM().setData(getAssignments().getAssignmentList());
		if (assignmentsOverviewTable.getRowCount() > 0) {
			// Selecting row 0 fires the selection listener, which loads that assignment into the
			// editor through handleRowChange.
			assignmentsOverviewTable.setRowSelectionInterval(0, 0);
		}
		nsTable.setNamespaces(getAssignments().getNamespaces());
		enableValidationCB.setSelected(getAssignments().isValidationEnabled());
	}

	private void handleRowChange(int selectedRowIndex) {
		if (suppressRowChangeHandling) {
			return;
		}
		// Reads the row from the table model by the selection index and passes that same index to
		// the editor and to showTestResult.
		AssignmentsOverviewTableRow tableRow = assignmentsOverviewTable.getTM().getRow(selectedRowIndex);
		assignmentPanel.showAssignment(tableRow, selectedRowIndex, false);
		if (testModeEnabled) {
			showTestResult(selectedRowIndex);
		}
	}


	private void showTestResult(int selectedRowIndex) {
		AssignmentsOverviewTableRow tableRow = assignmentsOverviewTable.getTM().getRow(selectedRowIndex);
		AssignmentTestResultValue testResult = testResultManager.getResultData(selectedRowIndex);
		// The selected row's result and the overall end result are refreshed together, so both
		// panels reflect the same test run.
		assignmentTestResultPanel.showResults(tableRow, testResult);
		testModeEndResultPanel.showResult(testResultManager.getEndResultData());
	}

	protected abstract AbstractAssignmentsOverviewTable createAssignmentsOverviewTable();

	protected void adaptTableToolBar(IBISJToolBar toolBar) {
		// A separator is added only when the decorator's default actions have already put
		// components into the toolbar.
		if (toolBar.getComponents().length > 0) {
			toolBar.addSeparator();
		}
		toolBar.add(ComponentUtils.createToggleButton(new EnabledTestModeAction(), "EnableTestMode"));
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		return assignmentsOverviewTable;
	}

	@Override
	protected boolean validateDialog() {
		// A table that currently blocks row selection changes fails validation at once with the
		// table's own reason.
		if (assignmentsOverviewTable.isDisableRowSelectionChange()) {
			IBISMessage.getInstance().showError(assignmentsOverviewTable, assignmentsOverviewTable.getDisableRowSelectionChangeReason());
			return false;
		}
		List<? extends I_SingleAssignment> rowList = assignmentsOverviewTable.getTM().getInternalRowList();
		for (I_SingleAssignment assignment: rowList) {
			// skip validation of transient table rows
			if (assignment instanceof AssignmentsOverviewTableRow && ((AssignmentsOverviewTableRow)assignment).isTransient()) {
				continue;
			}
			String validationError = basicAssignmentValidator.getValidationError(assignment);
			if (validationError != null) {
				// show only the first error
				assignmentsOverviewTable.setSelectedRow(assignment);
				IBISMessage.getInstance().showError(assignmentsOverviewTable, validationError);
				return false;
			}
		}
		return true;
	}

	@Override
	public void closeDialog() {
		// The docking layout must be persisted before the manager is destroyed at the end of this
		// method.
		toolWindowManager.persist();
		// Save the mainSplitPane divider location. If selectedAssignmentPanel was visible at the
		// time of dialog closing, use mainSplitPane and otherwise use lastMainSplitPaneDividerLocation, so
		// that the value is not changed as long as the selectedAssignmentPanel is hidden
		int mainSplitPaneDividerLocation = selectedAssignmentPanelVisible
				? mainSplitPane.getDividerLocation() : lastMainSplitPaneDividerLocation;
		WorkSpace.setIntegerProperty(AssignmentsDialogOptions.DividerLocation, mainSplitPaneDividerLocation);
		// Test data is removed and results cleared on close, so a later dialog starts with an
		// empty input panel and the shared end-result panel in its disabled state.
		testModeInputDataPanel.deleteDataStreamFile();
		testModeInputDataPanel.getTestDataPanel().getXmlPanel().setData(null, MimeTypes.xmlMimeType);
		testResultManager.clearResults();
		testModeEndResultPanel.setResultUnavailableBecauseTestModeDisabled();
		super.closeDialog();
		Destructor.destruct(toolWindowManager);
		// After destruction the field is nulled, so any later call that reaches toolWindowManager
		// fails.
		toolWindowManager = null;
	}

	public void saveData() {
		// The editor's pending changes are saved first so the table model data copied below is
		// current.
		assignmentPanel.saveCurrentAssignment();
		origAssignmentParams.getAssignments().setAssignmentList(assignmentsOverviewTable.getTM().getData());
		origAssignmentParams.getAssignments().setNamespaces(getAssignmentsParams().getNamespaces());
		origAssignmentParams.getAssignments().setValidationEnabled(getAssignments().isValidationEnabled());
		origAssignmentParams.setVariables(getAssignmentsParams().getVariables());
		// if a workflow and draw surface are given, save the changed variables
		if (origAssignmentParams.getWorkflow() != null && origAssignmentParams.getDrawSurface() != null
				&& getAssignmentsParams().getVariables() instanceof CombinedScopeVariableDefinitions) {
			((CombinedScopeVariableDefinitions)getAssignmentsParams().getVariables()).save(
					origAssignmentParams.getWorkflow(), origAssignmentParams.getDrawSurface());
		}
	}

	public static String getPleaseChooseString() {
		return BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Choose");
	}

	/**
	 * Replaces the group panel's border with a ComponentTitledBorder around the given component;
	 * the borderLineVisible argument is ignored.
	 */
	private static class DialogGroupPanelWithCustomBorder extends DialogGroupPanel {

		private static final long serialVersionUID = 1L;

		public DialogGroupPanelWithCustomBorder(String title) {
			super(title, new BorderLayout());
		}

		@Override
		public void setBorderWithComponent(Component component, boolean borderLineVisible) {
			setBorder(new ComponentTitledBorder(component, this));
		}
	}

	/**
	 * Toolbar toggle for test mode; after toggling it also shows or hides the test input tool
	 * window.
	 */
	private class EnabledTestModeAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

		public EnabledTestModeAction() {
			putValue(NAME, BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Table.toggleTestMode"));
			putValue(SMALL_ICON, ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_host_16.png"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Toggling runs updateTestResults, so the results read by isTestModeInitialDataNeeded
			// below are already recomputed.
			toggleTestModeEnabled();
			if (!testModeEnabled) {
				// Switching off always hides the input window; switching on shows it only when the
				// test results show that initial data is needed.
				toolWindowManager.getToolWindowById(LANGKEY_TESTMODE_INPUT_DATA_PANEL).setVisible(false);
			}
			else if (isTestModeInitialDataNeeded()) {
				toolWindowManager.getToolWindowById(LANGKEY_TESTMODE_INPUT_DATA_PANEL).setVisible(true);
			}
		}
	}

}
