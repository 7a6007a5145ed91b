/*
 * Attaches to a menu's popup and, each time it opens, moves its items into a list. It then refills
 * the popup with a window of scrollCount of them between two arrow items. The window start first
 * changes only through scroll, called by the mouse wheel and the arrows' timers; scroll clamps it
 * and rebuilds the popup in refresh. On closing, the popup gets all its items back, so code that
 * edits the menu while it is closed sees them all.
 */
package com.velnonex.ibis.configuration.utils;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.Timer;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Lets a long menu show only a number of its items at a time: an arrow item above and below the
 * shown items scrolls while the mouse rests on it, and so does the mouse wheel.
 */
public final class IBISMenuScroller {

	private static final int SCROLL_INTERVAL_MILLIS = 125;

	private final JPopupMenu popup;
	private final int scrollCount;
	/**
	 * The menu's own items without the arrows, in menu order; rebuilt on every opening.
	 */
	private final List<Component> items = new ArrayList<>();
	private final JMenuItem upItem = new ScrollItem("\u25B2", -1);
	private final JMenuItem downItem = new ScrollItem("\u25BC", 1);
	private int first;

	private IBISMenuScroller(JPopupMenu popup, int scrollCount) {
		this.popup = popup;
		this.scrollCount = scrollCount;
		popup.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				collectItems();
				// Each opening starts at the top of the list.
				first = 0;
				refresh();
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				// all items go back into the menu until it opens again
				popup.removeAll();
				items.forEach(popup::add);
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
				// nothing to undo
			}
		});
		// One wheel notch moves the window by one item; a positive rotation shows later items.
		popup.addMouseWheelListener(e -> scroll(e.getWheelRotation()));
	}

	/**
	 * Shows at most scrollCount items of the menu at a time.
	 */
	public static void setScrollerFor(JMenu menu, int scrollCount) {
		// The listeners registered on the popup keep the scroller reachable, so no reference to it
		// is kept here.
		new IBISMenuScroller(menu.getPopupMenu(), scrollCount);
	}

	private void collectItems() {
		items.clear();
		for (Component c : popup.getComponents()) {
			// Skipping the arrows keeps them out of the list if the popup still holds them.
			if (c != upItem && c != downItem) {
				items.add(c);
			}
		}
	}

	private void scroll(int by) {
		// With 20 items and scrollCount 8, first runs from 0 to 12; a list no longer than the
		// window gives max 0.
		int max = Math.max(0, items.size() - scrollCount);
		int newFirst = Math.max(0, Math.min(max, first + by));
		if (newFirst != first) {
			first = newFirst;
			refresh();
		}
	}

	private void refresh() {
		popup.removeAll();
		if (items.size() <= scrollCount) {
			items.forEach(popup::add);
		} else {
			popup.add(upItem);
			// Shows the items first to first + scrollCount - 1; scroll keeps that end within the
			// list.
			items.subList(first, first + scrollCount).forEach(popup::add);
			popup.add(downItem);
			// Disabling an arrow at its end of the list also fires the change listener, which
			// stops its timer.
			upItem.setEnabled(first > 0);
			downItem.setEnabled(first + scrollCount < items.size());
		}
		// pack resizes the popup to the new set of items.
		popup.pack();
		popup.revalidate();
		popup.repaint();
	}

	/** An arrow item that scrolls the menu while it is armed, i.e. while the mouse is on it. */
	private class ScrollItem extends JMenuItem {
		private final Timer timer;

		ScrollItem(String arrow, int direction) {
			super(arrow);
			setHorizontalAlignment(CENTER);
			timer = new Timer(SCROLL_INTERVAL_MILLIS, e -> scroll(direction));
			getModel().addChangeListener(e -> {
				// The timer calls scroll every 125 ms while the mouse rests on an enabled arrow
				// and stops as soon as the mouse leaves it.
				if (getModel().isArmed() && isEnabled()) {
					timer.start();
				} else {
					timer.stop();
				}
			});
		}
	}
}
