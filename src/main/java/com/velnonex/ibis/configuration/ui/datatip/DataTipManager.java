/*
 * A singleton installs data tips by choosing a listener type from the component's class and adding
 * that listener for both mouse and motion events. Lists, trees and tables of the project get their
 * matching listener; any other component is refused.
 */
package com.velnonex.ibis.configuration.ui.datatip;

import com.velnonex.ibis.configuration.ui.list.AbstractBaseList;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;

import javax.swing.JComponent;

/**
 * Installs data tips on lists, trees and tables: a cell that is cut off is shown whole while the
 * mouse is over it.
 */
public final class DataTipManager {

	private static final DataTipManager INSTANCE = new DataTipManager();

	private DataTipManager() {
	}

	public static DataTipManager get() {
		return INSTANCE;
	}

	/**
	 * Installs data tips on the component: a list, a tree or a table of this project.
	 */
	public void register(JComponent component) {
		DataTipListener<?> listener;
		if (component instanceof AbstractBaseList) {
			listener = new ListDataTipListener();
		} else if (component instanceof AbstractBaseTree) {
			listener = new TreeDataTipListener();
		} else if (component instanceof BaseTable) {
			listener = new TableDataTipListener();
		} else {
			// A null component also ends up here, because instanceof is false for null, and
			// getClass then throws NullPointerException.
			throw new IllegalArgumentException("No data tips for " + component.getClass().getName());
		}
		// Moves arrive as motion events, exits and presses as mouse events, so the listener must
		// be added both ways. Every call adds a new listener, so registering a component twice
		// installs two.
		component.addMouseListener(listener);
		component.addMouseMotionListener(listener);
	}
}
