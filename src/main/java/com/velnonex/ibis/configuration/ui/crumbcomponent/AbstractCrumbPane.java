/*
 * Keeps crumbs in a CrumbContainer that serves as the scroll pane's view. addCrumb and removeCrumb
 * change the container, then revalidate and repaint it, then tell every CrumbListener. The
 * container reports a preferred height that fits its wrapped rows at the current width, and it
 * tracks the viewport width. As a result rows wrap at the visible width and only a vertical scroll
 * bar ever appears. getDefaultMouseListener and getDefaultKeyListener build per-crumb listeners
 * that call removeCrumb while the pane is enabled.
 */
package com.velnonex.ibis.configuration.ui.crumbcomponent;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

/**
 * Scrollable pane that shows {@link Crumb}s in rows that wrap at the pane's width. With autoSort
 * the crumbs are kept in the order of their texts, else in the order they were added. While the
 * pane is enabled, a double click on a crumb or the delete key on a focused crumb removes it.
 * Listeners hear of every crumb that is added or removed.
 */
public abstract class AbstractCrumbPane extends JScrollPane {

	/**
	 * Panel that lays out its children from left to right and wraps them into further rows at
	 * its width; inside a scroll pane it follows the width of the view.
	 */
	public static class CrumbContainer extends JPanel implements Scrollable {

		public CrumbContainer() {
			super(new FlowLayout(FlowLayout.LEFT, 3, 3));
		}

		@Override
		public Dimension getPreferredSize() {
			// Repeats the wrapping that FlowLayout performs, so the height covers every row;
			// FlowLayout's own preferred size assumes a single row.
			FlowLayout layout = (FlowLayout) getLayout();
			Insets insets = getInsets();
			// Before the first layout the width is 0, so the single-row preferred width is used
			// instead.
			int width = getWidth() > 0 ? getWidth() : super.getPreferredSize().width;
			int maxX = width - insets.left - insets.right;
			int x = layout.getHgap();
			int rowHeight = 0;
			int height = layout.getVgap();
			for (Component c : getComponents()) {
				if (!c.isVisible()) {
					continue;
				}
				Dimension d = c.getPreferredSize();
				// A crumb starts a new row when it would pass the right edge, unless it is the
				// first on its row, so a crumb wider than the pane still gets a row of its own.
				// Example: width 100, no insets, gaps 3, three crumbs 40 wide and 20 high: x runs
				// 3, 46, 89; the third needs 89+40+3 = 132 > 100, so height becomes 3+20+3 = 26,
				// and the last row brings the total to 26+20+3 = 49.
				if (x + d.width + layout.getHgap() > maxX && x > layout.getHgap()) {
					height += rowHeight + layout.getVgap();
					x = layout.getHgap();
					rowHeight = 0;
				}
				x += d.width + layout.getHgap();
				rowHeight = Math.max(rowHeight, d.height);
			}
			height += rowHeight + layout.getVgap();
			return new Dimension(width, height + insets.top + insets.bottom);
		}

		@Override
		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		@Override
		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
			// Each unit scroll step moves 10 pixels.
			return 10;
		}

		@Override
		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
			return visibleRect.height;
		}

		@Override
		public boolean getScrollableTracksViewportWidth() {
			// Keeping the view as wide as the viewport is what makes getPreferredSize wrap at the
			// visible width.
			return true;
		}

		@Override
		public boolean getScrollableTracksViewportHeight() {
			return false;
		}
	}

	private final boolean autoSort;
	private final CrumbContainer container = new CrumbContainer();
	/**
	 * Listeners are called in the order they were added; a listener added twice is called twice.
	 */
	private final List<CrumbListener> crumbListeners = new ArrayList<>();

	protected AbstractCrumbPane(boolean autoSort) {
		super(VERTICAL_SCROLLBAR_AS_NEEDED, HORIZONTAL_SCROLLBAR_NEVER);
		this.autoSort = autoSort;
		setViewportView(container);
	}

	public void addCrumbListener(CrumbListener listener) {
		crumbListeners.add(listener);
	}

	protected Crumb createCrumb(String crumbName) {
		return new Crumb(crumbName);
	}

	/**
	 * @return a copy of the list of crumbs, in the order they are shown
	 */
	public ArrayList<Crumb> getCrumbs() {
		ArrayList<Crumb> crumbs = new ArrayList<>();
		for (Component c : container.getComponents()) {
			if (c instanceof Crumb) {
				crumbs.add((Crumb) c);
			}
		}
		return crumbs;
	}

	public void addCrumb(Crumb crumb) {
		container.add(crumb);
		// Every add re-sorts all crumbs by text, ignoring case, and rebuilds the container.
		// List.sort is stable, so texts that are equal ignoring case keep their relative order.
		if (autoSort) {
			ArrayList<Crumb> crumbs = getCrumbs();
			crumbs.sort(Comparator.comparing(Crumb::getText, String.CASE_INSENSITIVE_ORDER));
			container.removeAll();
			for (Crumb c : crumbs) {
				container.add(c);
			}
		}
		changed();
		// Iterating a copy lets a listener add or remove listeners while it is being notified.
		for (CrumbListener listener : new ArrayList<>(crumbListeners)) {
			listener.crumbAdded(this, crumb);
		}
	}

	public void removeCrumb(Crumb crumb) {
		container.remove(crumb);
		changed();
		for (CrumbListener listener : new ArrayList<>(crumbListeners)) {
			listener.crumbRemoved(this, crumb);
		}
	}

	public void removeAllCrumbs() {
		// getCrumbs returns a new list, so removing while iterating is allowed; each crumb is
		// reported to the listeners on its own.
		for (Crumb crumb : getCrumbs()) {
			removeCrumb(crumb);
		}
	}

	private void changed() {
		// revalidate makes the scroll pane ask for the new preferred height, so the vertical
		// scroll bar comes and goes as rows change.
		container.revalidate();
		container.repaint();
	}

	/**
	 * @return a listener that removes the crumb on a double click while the pane is enabled
	 */
	protected MouseListener getDefaultMouseListener(final Crumb crumb) {
		return new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// isEnabled is the pane's own state; only a left-button double click removes the
				// crumb.
				if (isEnabled() && SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
					removeCrumb(crumb);
				}
			}
		};
	}

	/**
	 * @return a listener that removes the crumb on the delete or backspace key while the pane is
	 *         enabled
	 */
	protected KeyListener getDefaultKeyListener(final Crumb crumb) {
		return new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Key events reach this listener only while the crumb holds the keyboard focus.
				if (isEnabled() && (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE)) {
					removeCrumb(crumb);
				}
			}
		};
	}
}
