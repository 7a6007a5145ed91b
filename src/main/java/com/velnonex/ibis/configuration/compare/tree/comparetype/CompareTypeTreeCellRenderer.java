/*
 * Reuses the check-box compare rendering with a null leaf icon, so leaves of this tree show no
 * icon at all.
 */
package com.velnonex.ibis.configuration.compare.tree.comparetype;

import com.velnonex.ibis.configuration.compare.tree.CompareCheckBoxTreeCellRenderer;

/**
 * Check-box renderer of the compare type tree; its nodes carry no results and no leaf icon.
 */
public class CompareTypeTreeCellRenderer extends CompareCheckBoxTreeCellRenderer {

	public CompareTypeTreeCellRenderer() {
		super(null);
	}
}
