/*
 * Helper that a component calls from its Autoscroll methods. getAutoscrollInsets reports the
 * trigger zone measured from the component's full bounds, and autoscroll asks the component to
 * bring a 1x1 rectangle just past the cursor into view.
 */
package com.velnonex.ibis.configuration.ui;

import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;

/**
 * Scrolls a component during a drag when the cursor comes into the border area given by the
 * insets, for components that implement {@link java.awt.dnd.Autoscroll}.
 */
public class AutoscrollSupport {

	private final JComponent component;
	private final Insets insets;

	public AutoscrollSupport(JComponent component, Insets insets) {
		this.component = component;
		this.insets = insets;
	}

	/**
	 * @return the insets of the visible part of the component in which autoscrolling starts
	 */
	public Insets getAutoscrollInsets() {
		Rectangle visible = component.getVisibleRect();
		// Autoscroll insets count from the edges of the whole component, not the visible part, so
		// the hidden extent is added. For example, visible.y 300 and insets.top 20 give a top
		// inset of 320.
		return new Insets(visible.y + insets.top, visible.x + insets.left,
				component.getHeight() - visible.y - visible.height + insets.bottom,
				component.getWidth() - visible.x - visible.width + insets.right);
	}

	/**
	 * Scrolls the component by the size of the insets towards the border the cursor is near.
	 */
	public void autoscroll(Point cursorLocation) {
		Rectangle visible = component.getVisibleRect();
		Rectangle target = new Rectangle(cursorLocation.x, cursorLocation.y, 1, 1);
		if (cursorLocation.y < visible.y + insets.top) {
			// Aiming the target one inset beyond the cursor makes scrollRectToVisible move the
			// view by about that much. Math.max keeps the target from going above 0; on the far
			// sides scrollRectToVisible limits the move.
			target.y = Math.max(0, cursorLocation.y - insets.top);
		} else if (cursorLocation.y > visible.y + visible.height - insets.bottom) {
			target.y = cursorLocation.y + insets.bottom;
		}
		if (cursorLocation.x < visible.x + insets.left) {
			target.x = Math.max(0, cursorLocation.x - insets.left);
		} else if (cursorLocation.x > visible.x + visible.width - insets.right) {
			target.x = cursorLocation.x + insets.right;
		}
		component.scrollRectToVisible(target);
	}
}
