/*
 * Tabbed pane UI that gives the tab area zero size, gives it and the content border zero insets,
 * and paints neither, so the selected component fills the whole pane.
 */
package com.velnonex.ibis.configuration.ui;

import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * Tabbed pane UI without the tab strip and without borders: only the selected component is
 * shown, e.g. when the pane holds a single tab.
 */
public class TablessTabbedPaneUI extends BasicTabbedPaneUI {

	/**
	 * One shared instance is returned to the base class; this class never changes it.
	 */
	private static final Insets NO_INSETS = new Insets(0, 0, 0, 0);

	@Override
	protected int calculateTabAreaHeight(int tabPlacement, int horizRunCount, int maxTabHeight) {
		// A zero height, together with the zero insets, lets the content take the space the tabs
		// would otherwise use.
		return 0;
	}

	@Override
	protected int calculateTabAreaWidth(int tabPlacement, int vertRunCount, int maxTabWidth) {
		return 0;
	}

	@Override
	protected void paintTabArea(Graphics g, int tabPlacement, int selectedIndex) {
		// the tab strip is not painted
	}

	@Override
	protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex) {
		// no border around the content
	}

	@Override
	protected Insets getContentBorderInsets(int tabPlacement) {
		return NO_INSETS;
	}

	@Override
	protected Insets getTabAreaInsets(int tabPlacement) {
		return NO_INSETS;
	}
}
