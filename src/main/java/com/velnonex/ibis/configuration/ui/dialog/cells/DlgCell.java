/*
 * Wraps one component for a dialog layout, marked FIXED or FILLED.
 */
package com.velnonex.ibis.configuration.ui.dialog.cells;

import java.awt.Component;

public interface DlgCell {
	int FIXED = 0;
	int FILLED = 1;
	Component getComponent();
	int getLayoutExpansion();
}
