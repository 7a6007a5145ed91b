/*
 * Shows server-side validation results in a sortable, read-only table and, when the user selects a
 * row, opens the affected workflow and selects the module that result names. createResultsPanel
 * creates the table, attaches the selection listeners and stores the table in resultsTable, which
 * both the listeners and setValidationResults read. setValidationResults replaces the table rows.
 * A selection maps the view row to a model row, reads that result and passes its workflow name,
 * module id or name and tag to a WorkflowAndModuleDisplayer kept for the dialog's lifetime.
 */
package com.velnonex.ibis.configuration.workflowtool.dialogs.validation;

import com.velnonex.ibis.configuration.ui.dialog.AbstractInfoDialog;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.table.TableSorter;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.options.ReportDialogOptions;
import com.velnonex.ibis.server.validation.impl.ServerSideValidationResult;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ServerSideValidationResultsDialog extends AbstractInfoDialog {
	/**
	 * This inner class provides simple ui properties for the dialog.
	 */

	private static class DialogUI {

		/**
		 * Applied as the preferred size of the results panel, not as a minimum: 400 pixels wide
		 * and 50 high.
		 */
		public static final Dimension minimumSize;

		/**
		 * Only its gaps are read (5 horizontal, 5 vertical); createResultsPanel builds a new
		 * BorderLayout from them.
		 */
		public static final BorderLayout borderLayout;

		static {
			minimumSize = new Dimension(400, 50);

			borderLayout = new BorderLayout(5, 5);
		}
	}

	
	/**
	 * The displayer holds no fields, so one instance serves every row selection.
	 */
	private final WorkflowAndModuleDisplayer workflowAndModuleDisplayer = new WorkflowAndModuleDisplayer();
	/**
	 * Null until createResultsPanel runs; the selection listeners and setValidationResults
	 * dereference it.
	 */
	private ServerSideValidationResultsTable resultsTable;

	public ServerSideValidationResultsDialog() {
		// Uses the static BasePanel.myIBISConfigurationSuite component as the parent.
		this(BasePanel.myIBISConfigurationSuite);
	}

	public ServerSideValidationResultsDialog(final Component parent) {
		super(parent);

		// Content is built first; then the title comes from getDialogTitle, bounds are applied
		// from ReportDialogOptions.Bounds, and the dialog is placed relative to its owner.
		buildDialog();
		
		this.setTitle(this.getDialogTitle());
		
		this.setPersistableDialogBounds(ReportDialogOptions.Bounds);
		this.setLocationRelativeToOwner();
	}

	@Override
	protected String getDialogTitle() {
		return BasePanel.getLangString("ServerSideValidations.ResultDialog.Title");
	}

	@Override
	protected String getDialogDescription() {
		return BasePanel.getLangString("ServerSideValidations.ResultDialog.Description");
	}

	@Override
	protected JComponent createInputPane() {
		JPanel pane = new JPanel(new BorderLayout(5, 5));
		pane.setBorder(INPUT_PANE_BORDER);

		JPanel resultsPanel = this.createResultsPanel();
		pane.add(resultsPanel, BorderLayout.CENTER);
		

		return pane;
	}

	private JPanel createResultsPanel() {
		JPanel panel = new JPanel(new BorderLayout(DialogUI.borderLayout.getHgap(), DialogUI.borderLayout.getVgap()));
		panel.setPreferredSize(DialogUI.minimumSize);
		
		// Kept in the field so the listeners and setValidationResults can reach the table later.
		this.resultsTable = this.createResultsTable();

		panel.add(new TableDecorator(this.resultsTable), BorderLayout.CENTER);

		return panel;
	}

	private ServerSideValidationResultsTable createResultsTable() {
		ServerSideValidationResultsTable resultsTable = new ServerSideValidationResultsTable();
		
		// Two separate listener instances, one on row selection and one on column selection, so
		// moving to another cell in an already selected row still triggers navigation.
		resultsTable.getSelectionModel().addListSelectionListener(new ValidationResultsTableSelectionListener());
		resultsTable.getColumnModel().getSelectionModel().addListSelectionListener(new ValidationResultsTableSelectionListener());
		

		// Once sorting is applied, view order can differ from model order, which is why the
		// listener converts row indexes.
		TableSorter.applyTo(resultsTable);

		return resultsTable;
	}

	private class ValidationResultsTableSelectionListener implements ListSelectionListener {
		@Override
		public void valueChanged(final ListSelectionEvent e) {
			// Ignores intermediate events while a selection is still being dragged, and events
			// that leave nothing selected, such as the clearing done by deleteAllRows.
			if (e.getValueIsAdjusting() || ServerSideValidationResultsDialog.this.resultsTable.getSelectedRowCount() <= 0) {
				return;
			}
			

			// Uses the lowest selected view row, mapped to its model index; e.g. if sorting shows
			// model row 3 first, selecting view row 0 reads model row 3.
			int modelRow = ServerSideValidationResultsDialog.this.resultsTable.convertRowIndexToModel(ServerSideValidationResultsDialog.this.resultsTable.getSelectedRow());
			ServerSideValidationResult result = (ServerSideValidationResult) ServerSideValidationResultsDialog.this.resultsTable.getBaseTableModel().getRow(modelRow);

			String workflowName = result.getWorkflowName().getName();
			String moduleId = result.getModuleId();
			String moduleName = result.getModuleName().getName();

			// Nothing happens without a workflow name; a set module id takes precedence over the
			// module name, because selection by id picks one element while a name can match
			// several.
			if (StringUtil.isSet(workflowName)) {
				if (StringUtil.isSet(moduleId)) {
					ServerSideValidationResultsDialog.this.workflowAndModuleDisplayer.showWorkflowAndSelectModuleById(workflowName, moduleId, result.getTagName());
				} else {
					ServerSideValidationResultsDialog.this.workflowAndModuleDisplayer.showWorkflowAndSelectModules(workflowName, moduleName, result.getTagName());
				}
			}
		}
	}

	/**
	 * Clears all rows first, so each call replaces the contents; rows appear in list order until
	 * sorted, and a null list fails in the loop after the rows are already gone.
	 */
	public void setValidationResults(final List<ServerSideValidationResult> resultsList) {
		this.resultsTable.getBaseTableModel().deleteAllRows();
		
		for(ServerSideValidationResult result : resultsList) {
			this.resultsTable.getBaseTableModel().appendRow(result);
		}
	}

}
