/*
 * Scrollable panel meant as the view of a scroll pane. Because it tracks the viewport width, its
 * width is forced to that of the viewport, while its height stays at its preferred height, so the
 * pane scrolls only vertically.
 */
package com.velnonex.ibis.configuration.ui;

import com.velnonex.ibis.configuration.ui.components.IBISJPanel;

import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * Panel that, inside a scroll pane, always takes the width of the view, so it only scrolls
 * vertically and its layout wraps or shrinks its content to the width.
 */
public class NoHorizontalScrollingPanel extends IBISJPanel implements Scrollable {

	public NoHorizontalScrollingPanel(LayoutManager layout) {
		super(layout);
	}

	@Override
	public Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}

	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		// A fixed 16 pixels per arrow or wheel step, in either direction.
		return 16;
	}

	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		// One block step moves a full visible page: the height when scrolling vertically, the
		// width otherwise.
		return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
	}

	@Override
	public boolean getScrollableTracksViewportWidth() {
		return true;
	}

	@Override
	public boolean getScrollableTracksViewportHeight() {
		return false;
	}
}
