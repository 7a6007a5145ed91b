/*
 * Base for dialogs that list workflow tree nodes in a table and return the nodes whose rows are
 * marked. The constructor stores the nodes, builds the dialog and then fills the table through
 * prepareDialog. createInputPane stacks optional north and south components around the table from
 * getCenterComponent. Subclasses supply those components and the column-selection name.
 */
package com.velnonex.ibis.configuration.workflowtool.dialogs.diagram;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class AbstractDiagramListDialog extends AbstractDialog {
	/**
	 * Set only in getCenterComponent; prepareDialog and getSelectedWorkflowTreeNodes need it to be
	 * non-null.
	 */
	private DiagramTable fDiagramTable;
	protected List<WorkflowTreeNode> workflowTreeNodes;

	/**
	 * prepareDialog depends on the table that getCenterComponent created while the dialog was
	 * built.
	 */
	public AbstractDiagramListDialog(Component owner, List<WorkflowTreeNode> workflowTreeNodes) {
		super(owner);
		this.workflowTreeNodes = workflowTreeNodes;
		buildDialog();
		prepareDialog();
	}

	@Override
	protected JComponent createInputPane() {
		JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Each region is added only when its component is non-null.
        Component northComp = getNorthComponent();

        if (northComp != null) {
            panel.add(northComp, BorderLayout.NORTH);
        }

        Component centerComp = getCenterComponent();

        if (centerComp != null) {
            panel.add(centerComp, BorderLayout.CENTER);
        }

        Component southComp = getSouthComponent();

        if (southComp != null) {
            panel.add(southComp, BorderLayout.SOUTH);
        }

        return panel;
	}
	
	public Component getCenterComponent() {
		// Every call creates a new table and replaces the field.
		fDiagramTable = new DiagramTable(getTableColumnSelectionName());
		return new TableDecorator(fDiagramTable, 15);
	}
	
	public Component getNorthComponent() {
		return null;
	}
	
	public Component getSouthComponent() {
		return null;
	}

	protected String getTableColumnSelectionName() {
		return "";
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		return null;
	}

	/**
	 * Adds one row per node in list order through the base model, then selects the first row when
	 * at least one row exists.
	 */
	public void prepareDialog() {
		for (WorkflowTreeNode workflowTreeNode : workflowTreeNodes) {
			((DiagramTableModel)fDiagramTable.getBaseTableModel()).appendRow(new DiagramTableEntry(workflowTreeNode));
		}
		if (fDiagramTable.getRowCount() > 0) {
			fDiagramTable.setSelectedRow(0);
		}
	}

	@Override
	protected boolean validateDialog() {
		return true;
	}

	/**
	 * Tests each entry's own isSelected flag, not the table row selection set in prepareDialog.
	 * Nodes are returned in row order, and the list is empty when no entry is marked.
	 */
	public List<WorkflowTreeNode> getSelectedWorkflowTreeNodes() {
		List<WorkflowTreeNode> result = new ArrayList<WorkflowTreeNode>();
		List<DiagramTableEntry> rows = ((DiagramTableModel) fDiagramTable.getModel()).getRows();
		for (DiagramTableEntry row : rows) {
			if (row.isSelected()) {
				result.add(row.getWorkflowTreeNode());
			}
		}
		return result;
	}
	
	@Override
	public String getComponentName() {
		return "DiagramList";
	}
}
