/*
 * Shows the report of the XPDL export wizard in a sortable table and lets the user jump from a
 * report row to the matching element in the workflow diagram. Each time the panel is prepared, the
 * table is emptied and refilled from the wizard's WizardProtocol; a null report leaves it empty.
 * Selecting a row reads the element name and id from the model, opens the exported workflow in the
 * server workflow tree and selects and scrolls to that element on the current diagram surface. The
 * wizard is cast to ExportXPDLWizard throughout, so the panel only works inside that wizard.
 */
package com.velnonex.ibis.configuration.wizards.exports.xpdl;

import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.table.TableSorter;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.wizards.imports.xpdl.XPDLReportTable;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.dialogs.report.tables.ReportDetailsTable;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.protocol.WizardProtocol;
import com.velnonex.ibis.utils.protocol.WizardProtocolResult;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ExportXPDLReportPanel extends DefaultWizardBasePanel {

	private static final long serialVersionUID = 296499381880266305L;

	private static final int BORDER_TOP = 15;
	private static final int BORDER_LEFT = 10;
	private static final int BORDER_BOTTOM = 15;
	private static final int BORDER_RIGHT = 10;

	/** panel layout constants */
	public final static Border INPUT_PANE_BORDER = BorderFactory.createEmptyBorder(BORDER_TOP, BORDER_LEFT, BORDER_BOTTOM, BORDER_RIGHT);

	private ReportDetailsTable detailsTable = null;

	public ExportXPDLReportPanel() {
		setTitle(getTitle());
	}

	/**
	 * Initializes the panel.
	 */
	@Override
	protected void initializePanel() {
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.setBorder(INPUT_PANE_BORDER);

		JPanel detailsPanel = createReportDetailsPanel();
		panel.add(detailsPanel, BorderLayout.CENTER);

		addCentered(panel);
	}

	/**
	 * Creates and returns the report details panel.
	 * 
	 * @return the report details panel
	 */
	private JPanel createReportDetailsPanel() {
		JPanel panel = new JPanel(new BorderLayout(5, 5));

		// updateReportTable and the selection listener both read this field, so the table must
		// exist before prepareComponents runs.
		this.detailsTable = createReportTable();
		TableSorter.applyTo(this.detailsTable);
		// The anonymous decorator overrides addActionsToToolBar with an empty body, so the table
		// gets no toolbar actions.
		TableDecorator decorator = new TableDecorator(this.detailsTable) {

			private static final long serialVersionUID = -6684898700569669049L;

			@Override
			public void addActionsToToolBar(IBISJToolBar toolBar) {
				// No toolbar
			}
		};

		panel.add(decorator, BorderLayout.CENTER);

		return panel;
	}

	/**
	 * Creates the report table.
	 * 
	 * @return the report table
	 */
	private ReportDetailsTable createReportTable() {
		XPDLReportTable theTable = new XPDLReportTable();
		// Listening on both the row and the column selection model means that changing only the
		// selected column also triggers navigation.
		theTable.getSelectionModel().addListSelectionListener(new ExportTableSelectionListener());
		theTable.getColumnModel().getSelectionModel().addListSelectionListener(new ExportTableSelectionListener());
		return theTable;
	}

	/**
	 * Updates the report table using the report of the corresponding export wizard.
	 * 
	 */
	private void updateReportTable() {
		// The cast holds because createReportTable always builds an XPDLReportTable.
		XPDLReportTable.XPDLReportTableModel tableModel = (XPDLReportTable.XPDLReportTableModel) this.detailsTable.getBaseTableModel();
		// Emptying first keeps rows from an earlier pass from piling up when the panel is prepared
		// again.
		tableModel.deleteAllRows();
		ExportXPDLWizard wizard = ((ExportXPDLWizard) getWizard());
		WizardProtocol report = wizard.getExportReport();
		if (report != null) {
			for (WizardProtocolResult result : report.getResultList()) {
				tableModel.appendRow(result);
			}
		}
	}

	@Override
	protected void prepareComponents() {
		updateReportTable();
	}

	@Override
	public WizardErrors validatePanel() {
		return null;
	}

	@Override
	public void savePanel() {
		// no action
	}

	@Override
	public String getDescription() {
		return getLangString("ExportXPDLReportPanel.Description");
	}

	@Override
	public String getTitle() {
		return getLangString("ExportXPDLReportPanel.Title");
	}

	/**
	 * Table selection listener.
	 */
	private class ExportTableSelectionListener implements ListSelectionListener {

		/**
		 * @param e the event
		 */
		@Override
		public void valueChanged(ListSelectionEvent e) {

			// Intermediate events during a drag are skipped, so navigation runs only once the
			// selection has settled.
			if (e.getValueIsAdjusting()) {
				return;
			}
			// Returning here covers an empty selection, for example after the rows were deleted.
			if (detailsTable.getSelectedRowCount() <= 0) {
				return;
			}

			// Column 2 is passed on as the element name and column 3 as its id.
			Object objectName = detailsTable.getModel().getValueAt(detailsTable.getSelectedRow(), 2);
			Object objectId = detailsTable.getModel().getValueAt(detailsTable.getSelectedRow(), 3);

			I_Workflow workflow = ((ExportXPDLWizard) getWizard()).getWorkflowToExport();
			selectModuleInWorkflow(workflow.getName(), String.valueOf(objectName), String.valueOf(objectId));
		}

		private void selectModuleInWorkflow(String workflowName, String moduleName, String moduleID) {
			// The result is null when there is no workflow panel or the tree has no node with that
			// name; in that case nothing else happens.
			DrawSurface drawSurface = showDrawSurface(workflowName);
			if (drawSurface != null) {
				DrawElement drawElementToSelect = getDrawElementToSelect(moduleName, moduleID, drawSurface);
				if (drawElementToSelect != null) {
					// Clearing first leaves the found element as the only selected one.
					drawSurface.getSelectionModel().removeAll();
					drawSurface.getSelectionModel().add(drawElementToSelect);
					drawSurface.scrollToDrawElement(drawElementToSelect);
				}
				// The tree tab is shown whenever a surface was found, even if no element matched.
				BasePanel.getWorkflowPanel().showServerWorkflowTreeTabbedPane();
			}
		}

		private DrawSurface showDrawSurface(String workflowName) {
			DrawSurface drawSurface = null;
			if (BasePanel.getWorkflowPanel() != null) {
				WorkflowTreeNode serverWorkflowTreeNode = BasePanel.getWorkflowPanel().getServerWorkflowTree().getWorkflowTreeNode(workflowName);
				if (serverWorkflowTreeNode != null) {
					// The node must be shown first so that getCurrentDiagramSurface returns this
					// workflow's diagram rather than the one displayed before.
					BasePanel.getWorkflowPanel().getServerWorkflowTree().showTreeNode(serverWorkflowTreeNode);
					drawSurface = BasePanel.getWorkflowPanel().getCurrentDiagramSurface();
				}
			}
			return drawSurface;
		}

		private DrawElement getDrawElementToSelect(String moduleName, String moduleID, DrawSurface drawSurface) {

			DrawElement drawElementToSelect = null;
			// A set id takes precedence and the name is used only without one; if several elements
			// share the name, the first one in the list is selected.
			if (StringUtil.isSet(moduleID)) {
				drawElementToSelect = drawSurface.getModel().getDrawElementById(moduleID);
			} else if (StringUtil.isSet(moduleName)) {
				List<DrawElement> foundDrawElements = drawSurface.getModel().getDrawElementsByName(moduleName);
				if (foundDrawElements != null && !foundDrawElements.isEmpty()) {
					drawElementToSelect = foundDrawElements.get(0);
				}
			}

			return drawElementToSelect;
		}
	}
}
