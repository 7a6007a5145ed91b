/*
 * Keeps an overlay over a target by recomputing its bounds in the root pane's layered pane
 * whenever the target or an ancestor is moved, resized, re-parented, shown or hidden.
 * attachOverlay adds the listeners and places the overlay once. place moves the overlay into the
 * right layered pane when needed, computes the corner in target coordinates and converts it to the
 * layered pane. Listeners are never removed, and each call adds another set.
 */
package com.velnonex.ibis.configuration.ui;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Lays a small component (e.g. a button) over a corner of another one. The overlay lives in the
 * layered pane of the window and follows the target when it moves, is resized, shown or hidden.
 */
public final class OverlayUtil {

	private OverlayUtil() {
	}

	/**
	 * @param overlay  the component laid over the target
	 * @param target   the component it is laid over
	 * @param position the corner, one of {@link SwingConstants#NORTH_EAST}, NORTH_WEST,
	 *                 SOUTH_EAST and SOUTH_WEST
	 * @param xOffset  moves the overlay to the right (negative: to the left) of the corner
	 * @param yOffset  moves the overlay down (negative: up) from the corner
	 */
	public static void attachOverlay(JComponent overlay, JComponent target, int position, int xOffset, int yOffset) {
		// One Runnable is shared by all the listeners, so every event repositions the overlay with
		// the same arguments.
		Runnable place = () -> place(overlay, target, position, xOffset, yOffset);
		target.addHierarchyListener(e -> {
			// PARENT_CHANGED covers the target moving into another window, whose layered pane must
			// then take the overlay.
			if ((e.getChangeFlags() & (HierarchyEvent.SHOWING_CHANGED | HierarchyEvent.PARENT_CHANGED)) != 0) {
				place.run();
			}
		});
		target.addHierarchyBoundsListener(new java.awt.event.HierarchyBoundsAdapter() {
			@Override
			public void ancestorMoved(HierarchyEvent e) {
				place.run();
			}

			@Override
			public void ancestorResized(HierarchyEvent e) {
				place.run();
			}
		});
		target.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				place.run();
			}

			@Override
			public void componentMoved(ComponentEvent e) {
				place.run();
			}
		});
		// Placed at once, so an overlay attached to a target that is already showing appears
		// without waiting for an event.
		place.run();
	}

	private static void place(JComponent overlay, JComponent target, int position, int xOffset, int yOffset) {
		JRootPane rootPane = SwingUtilities.getRootPane(target);
		// Without a root pane the target is in no window, so the overlay stays hidden until a
		// hierarchy event places it again.
		if (rootPane == null) {
			overlay.setVisible(false);
			return;
		}
		JLayeredPane layeredPane = rootPane.getLayeredPane();
		// Moves the overlay when the target's root pane has changed, taking it out of its old
		// parent first.
		if (overlay.getParent() != layeredPane) {
			if (overlay.getParent() != null) {
				overlay.getParent().remove(overlay);
			}
			// PALETTE_LAYER lies above the default layer, so the overlay is drawn over the
			// ordinary content.
			layeredPane.add(overlay, JLayeredPane.PALETTE_LAYER);
		}
		Dimension size = overlay.getPreferredSize();
		boolean east = position == SwingConstants.NORTH_EAST || position == SwingConstants.SOUTH_EAST;
		boolean south = position == SwingConstants.SOUTH_EAST || position == SwingConstants.SOUTH_WEST;
		// Example: NORTH_EAST with a target 200 wide and a 24x24 overlay gives the corner (176, 0)
		// before the offsets. Any other position value is treated as north-west.
		Point corner = new Point(east ? target.getWidth() - size.width : 0, south ? target.getHeight() - size.height : 0);
		corner.translate(xOffset, yOffset);
		Point location = SwingUtilities.convertPoint(target, corner, layeredPane);
		overlay.setBounds(location.x, location.y, size.width, size.height);
		// Follows the target's showing state, so the overlay disappears together with a hidden
		// target.
		overlay.setVisible(target.isShowing());
		layeredPane.repaint();
	}
}
