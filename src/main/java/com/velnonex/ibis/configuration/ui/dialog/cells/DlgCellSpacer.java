/*
 * Horizontal spacer cell that always reports FIXED.
 */
package com.velnonex.ibis.configuration.ui.dialog.cells;

import java.awt.Component;

import javax.swing.Box;

public class DlgCellSpacer implements DlgCell {

	private Component component = null;

	public DlgCellSpacer() {
		component = null;
	}

	public DlgCellSpacer(int width) {
		component = Box.createHorizontalStrut(width);
	}

	@Override
	public Component getComponent() {
		// With no width given, each call makes a new 5-pixel strut. With a width given, the same
		// strut is returned every time.
		return component == null ? Box.createHorizontalStrut(5) : component;
	}

	@Override
	public int getLayoutExpansion() {
		return FIXED;
	}
}
