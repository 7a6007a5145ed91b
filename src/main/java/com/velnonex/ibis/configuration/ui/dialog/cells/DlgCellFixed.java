/*
 * Holds the component it is given and always reports FIXED rather than FILLED.
 */
package com.velnonex.ibis.configuration.ui.dialog.cells;

import java.awt.Component;

public class DlgCellFixed implements DlgCell {

	private final Component component;

	public DlgCellFixed(Component component) {
		this.component = component;
	}

	@Override
	public Component getComponent() {
		return component;
	}

	@Override
	public int getLayoutExpansion() {
		return FIXED;
	}
}
