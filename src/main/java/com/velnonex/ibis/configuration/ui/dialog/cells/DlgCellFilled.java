/*
 * Holds the component it is given and always reports FILLED, so the layout may stretch it.
 */
package com.velnonex.ibis.configuration.ui.dialog.cells;

import java.awt.Component;

public class DlgCellFilled implements DlgCell {

	private final Component component;

	public DlgCellFilled(Component component) {
		this.component = component;
	}

	@Override
	public Component getComponent() {
		return component;
	}

	@Override
	public int getLayoutExpansion() {
		return FILLED;
	}
}
