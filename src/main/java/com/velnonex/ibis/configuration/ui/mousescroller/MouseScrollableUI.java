/*
 * A middle-button press records the pointer position, saves the layer's cursor and shows a move
 * cursor. Each drag then moves the viewport's view rectangle by the opposite of the pointer's
 * movement, and the release restores the cursor. dragStart is shared state on this UI instance,
 * and it is non-null only between a press and a release.
 */
package com.velnonex.ibis.configuration.ui.mousescroller;

import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JLayer;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.plaf.LayerUI;

/**
 * Moves the view of a scroll pane while it is dragged with the middle mouse button: the view
 * follows the mouse as if it were grabbed.
 */
public class MouseScrollableUI extends LayerUI<JScrollPane> {

	private Point dragStart;
	private Cursor cursorBeforeDrag;

	/**
	 * Without the layer event mask a LayerUI receives no mouse events, so the process methods
	 * below would never run.
	 */
	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		((JLayer<?>) c).setLayerEventMask(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
	}

	@Override
	public void uninstallUI(JComponent c) {
		((JLayer<?>) c).setLayerEventMask(0);
		super.uninstallUI(c);
	}

	@Override
	protected void processMouseEvent(MouseEvent e, JLayer<? extends JScrollPane> layer) {
		// Events from any button other than the middle one pass through untouched.
		if (!SwingUtilities.isMiddleMouseButton(e)) {
			return;
		}
		if (e.getID() == MouseEvent.MOUSE_PRESSED) {
			// Events come from the deepest child, whose position moves as the view scrolls, so the
			// point is converted to the layer's fixed coordinates.
			dragStart = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), layer);
			cursorBeforeDrag = layer.getCursor();
			layer.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
			e.consume();
		} else if (e.getID() == MouseEvent.MOUSE_RELEASED && dragStart != null) {
			dragStart = null;
			layer.setCursor(cursorBeforeDrag);
			e.consume();
		}
	}

	@Override
	protected void processMouseMotionEvent(MouseEvent e, JLayer<? extends JScrollPane> layer) {
		if (dragStart == null || e.getID() != MouseEvent.MOUSE_DRAGGED) {
			return;
		}
		Point current = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), layer);
		JViewport viewport = layer.getView().getViewport();
		Rectangle visible = viewport.getViewRect();
		// Example: the pointer moves 10 pixels right, so dragStart.x - current.x is -10 and the
		// view rectangle moves 10 left; the content follows the pointer.
		visible.translate(dragStart.x - current.x, dragStart.y - current.y);
		// scrollRectToVisible on the view makes the viewport scroll to show the moved rectangle.
		if (viewport.getView() instanceof JComponent) {
			((JComponent) viewport.getView()).scrollRectToVisible(visible);
		}
		// Each drag step is measured from the previous position, not from the press.
		dragStart = current;
		e.consume();
	}
}
