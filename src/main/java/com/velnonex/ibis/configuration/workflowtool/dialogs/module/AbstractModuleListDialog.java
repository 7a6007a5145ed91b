/*
 * Base dialog that lists module tree nodes in a table with a tick-box column and returns the nodes
 * the user left ticked. The constructor stores the node list, builds the dialog, then loads one
 * row per node. The table is created in getCenterComponent, so it must exist before the rows are
 * loaded. Subclasses give the selection column its title and may add components above or below the
 * table.
 */
package com.velnonex.ibis.configuration.workflowtool.dialogs.module;

import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class AbstractModuleListDialog extends AbstractDialog {

	private final List<ModuleTreeNode> moduleTreeNodes;

	private ModuleTable moduleTable;

	/**
	 * The node list is kept as given and read only while rows are loaded; an empty list gives an
	 * empty table.
	 */
	public AbstractModuleListDialog(Component owner, List<ModuleTreeNode> moduleTreeNodes) {
		super(owner);
		this.moduleTreeNodes = moduleTreeNodes;
		buildDialog();
		prepareDialog();
	}

	@Override
	protected JComponent createInputPane() {
		final JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// Each region is added only when its getter returns non-null; by default only the center
		// is filled, with the table.
		final Component northComp = getNorthComponent();
		if (northComp != null) {
			panel.add(northComp, BorderLayout.NORTH);
		}
		final Component centerComp = getCenterComponent();
		if (centerComp != null) {
			panel.add(centerComp, BorderLayout.CENTER);
		}
		final Component southComp = getSouthComponent();
		if (southComp != null) {
			panel.add(southComp, BorderLayout.SOUTH);
		}
		return panel;
	}

	/**
	 * Assigns moduleTable as a side effect. A subclass that overrides this must still create the
	 * table, because prepareDialog and getSelectedModuleTreeNodes read it.
	 */
	public Component getCenterComponent() {
		moduleTable = new ModuleTable(getTableColumnSelectionName());
		return new TableDecorator(moduleTable, 10);
	}

	public Component getNorthComponent() {
		return null;
	}

	public Component getSouthComponent() {
		return null;
	}

	/* to be overridden by subclasses */
	protected String getTableColumnSelectionName() {
		return "";
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		return null;
	}

	@Override
	protected boolean validateDialog() {
		return true;
	}

	/**
	 * Rows are appended in list order and each starts ticked, so row i shows node i.
	 */
	private void prepareDialog() {
		for (ModuleTreeNode moduleTreeNode : moduleTreeNodes) {
			((ModuleTableModel) (moduleTable.getBaseTableModel())).appendRow(new ModuleTableEntry(moduleTreeNode));
		}
	}

	public List<ModuleTreeNode> getSelectedModuleTreeNodes() {
		List<ModuleTreeNode> result = new ArrayList<>();
		// Example: with three nodes and the second unticked, the result holds the first and third
		// in their original order, and an untouched dialog returns every node. isSelected is
		// unboxed below, so each flag is expected to be non-null.
		List<ModuleTableEntry> rows = ((ModuleTableModel) (moduleTable.getBaseTableModel())).getRows();
		for (ModuleTableEntry row : rows) {
			if (row.isSelected())
				result.add(row.getModuleTreeNode());
		}
		return result;
	}

}
