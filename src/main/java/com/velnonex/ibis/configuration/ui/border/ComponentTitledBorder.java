package com.velnonex.ibis.configuration.ui.border;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.CellRendererPane;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * Border that paints a component (for example a check box or a panel of controls) in its title
 * area and forwards the container's mouse events to it, so the component reacts as if it were
 * placed there.
 */
public class ComponentTitledBorder implements Border, MouseListener,
		MouseMotionListener, SwingConstants {
	
	/**
	 * These two flags track whether the cursor is inside the title area so that ENTERED and EXITED
	 * events are sent only once per crossing; they start in the "outside" state.
	 */
	private boolean mCursorHasJustEntered = false;
	private boolean mCursorHasJustExited = true;
	
	/**
	 * The offset, in pixels, by which the component is displaced horizontally from the upper-left corner of the border.
	 */
	private int offset = 5;

	private Component mComp;

	/**
	 * This container stores a reference to the bordered component(the component this border is applied to).
	 */
	private JComponent mContainer;

	/**
	 * Null until the first paintBorder call; mouse handling and repaints do nothing until then.
	 */
	private Rectangle mRect;

	private boolean borderLineVisible = true;

	/**
	 * Holds the component that the mouse is on at the time that an event occurred
	 */
	private Component lastMouseEventDispatchComponent;

	/**
	 * CellRendererPane, which allows us to paint components without adding them permanently to a container
	 */
	private CellRendererPane cellRendererPane;

	public ComponentTitledBorder(Component iComp, JComponent iContainer) {

		mComp = iComp;
		mContainer = iContainer;

		mContainer.setFocusable(false);

		if (mComp instanceof JLabel) {
			if (((JLabel) mComp).getBorder() == null) {
				// Add a 1 pixel space before the title label
				((JLabel) mComp).setBorder(BorderFactory.createEmptyBorder(0, 1,
						0, 0));
			}
		}

		initListenersForInnerComponent();
		mContainer.addMouseListener(this);
		mContainer.addMouseMotionListener(this);
	}

	/**
	 * In case some property changes in the border's inner component, we need to
	 * redraw the titled border
	 */
	private void initListenersForInnerComponent() {

		// One listener instance is shared by all observed components.
		InnerComponentListener innerComponentListener = new InnerComponentListener();
		// For a composite title component, its direct children are observed instead of the
		// component itself.
		if (mComp instanceof JComponent
				&& ((JComponent) mComp).getComponentCount() > 0) {

			int childCount = ((JComponent) mComp).getComponentCount();
			for (int i = 0; i < childCount; i++) {
				Component compInLoop = ((JComponent) mComp).getComponent(i);
				compInLoop.addPropertyChangeListener(innerComponentListener);

				if (compInLoop instanceof JCheckBox) {
					((JCheckBox) compInLoop)
							.addItemListener(innerComponentListener);
				}
			}
		} else {
			mComp.addPropertyChangeListener(innerComponentListener);
			if (mComp instanceof JCheckBox) {
				((JCheckBox) mComp).addItemListener(innerComponentListener);
			}
		}
	}

	public boolean isBorderOpaque() {
		return true;
	}

	/**
	 * If it is set to <code>false</code>, the default line of the border will
	 * disappear.
	 */
	public void setBorderLineVisible(boolean visible) {
		borderLineVisible = visible;
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int width,
			int height) {

		Insets insets = getBorderInsets(c);
		Dimension compSize = mComp.getPreferredSize();

		// Start to paint the default line of the border if it is set visible
		if (borderLineVisible) {
			// The line starts right of the title component, e.g. a component 80 px wide with
			// offset 5 starts the line at x + 85, vertically in the middle of the top inset.
			int r = compSize.width + offset;
			int mid = (insets.top) / 2;
			g.translate(x + r, y + mid);
			g.setColor(c.getBackground().darker());
			// A darker line with a brighter line one pixel below and inside it gives an etched
			// look.
			g.drawLine(0, 0, width - 2, 0);
			g.setColor(c.getBackground().brighter());
			g.drawLine(1, 1, width - 3, 1);

			// Reset the Graphics translation of g
			g.translate(-(x + r), -(y + mid));
		}

		// Start to paint the component of the border
		mRect = new Rectangle(offset, 0, compSize.width, compSize.height);
		// Bounds are relative to the bordered container (x = offset, y = 0); mouse dispatch
		// hit-tests against these bounds.
		mComp.setBounds(mRect);

		initCellRendererPaneIfNeeded();
		if (this.cellRendererPane != null) {
			// Lays out the children before they are painted through the renderer pane.
			mComp.validate();
			this.cellRendererPane.paintComponent(g, mComp, (Container) c,
					mRect.x, mRect.y, mRect.width, mRect.height, false);

			// the painting procedure changes the component's bounds, so we
			// need to restore the right position of the component's Rectangle
			mComp.setBounds(mRect);
		} else {
			mComp.paint(g);
		}
	}

	/**
	 * If the bordered component is the instance of <code>JComponent</code> and
	 * its <b>component count > 0</b>, then we can use the
	 * <code>CellRendererPane</code> to paint it, so that the focus traversal
	 * problems will be ruled out.
	 */
	private void initCellRendererPaneIfNeeded() {
		// The pane is created at most once, and only for a JComponent that has children; later
		// calls reuse it.
		if (this.cellRendererPane == null && mComp instanceof JComponent) {
			JComponent jCompInTheBorder = ((JComponent) mComp);

			if (jCompInTheBorder.getComponentCount() > 0) {
				this.cellRendererPane = new CellRendererPane();
				// Adding the pane to the container gives the title component a parent inside the
				// container's hierarchy.
				this.cellRendererPane.add(mComp);
				mContainer.add(this.cellRendererPane);
			}
		}
	}

	public Insets getBorderInsets(Component c) {

		Dimension size = mComp.getPreferredSize();
		Insets insets = new Insets(2, 0, 0, 0);
		// The top inset is the component's preferred height, but never less than 2 px; the other
		// sides stay 0.
		insets.top = Math.max(insets.top, size.height);

		return insets;
	}

	private void dispatchEvent(MouseEvent iMe) {

		Point lPoint = iMe.getPoint();
		// Events outside the title area, or before the first paint, are not forwarded.
		if (mRect != null && mRect.contains(lPoint)) {
			// Converts container coordinates into component coordinates; only x shifts because the
			// title area starts at y = 0.
			lPoint.translate(-offset, 0);
			mComp.setBounds(mRect);

			Component dispatchComponent = SwingUtilities.getDeepestComponentAt(
					mComp, lPoint.x, lPoint.y);

			Point p2 = SwingUtilities.convertPoint(mComp, lPoint,
					dispatchComponent);
			dispatchEventToComponent(dispatchComponent, iMe.getID(), p2.x,
					p2.y, iMe);
		}
	}

	private void dispatchEventToComponent(Component dispatchComponent,
			int eventID, int x, int y, MouseEvent origEvt) {

		MouseEvent e2;
		// The copy keeps time, modifiers, screen position, click count, popup flag and button;
		// only the source and local point change.
		e2 = new MouseEvent(dispatchComponent, eventID, origEvt.getWhen(),
				origEvt.getModifiers(), x, y, origEvt.getXOnScreen(),
				origEvt.getYOnScreen(), origEvt.getClickCount(),
				origEvt.isPopupTrigger(), origEvt.getButton());
		dispatchComponent.dispatchEvent(e2);
		// The component is drawn by the border rather than by itself, so a change that invalidates
		// it, such as a toggled check box, needs an explicit repaint of the title area.
		if (!mComp.isValid() || !dispatchComponent.isValid()) {
			mContainer.repaint(mRect);
		}
	}

	public void mouseClicked(MouseEvent iMe) {

		dispatchEvent(iMe);
	}

	/**
	 * ENTERED is synthesized in mouseMoved, where the hit component is known.
	 */
	public void mouseEntered(MouseEvent iMe) {

	}

	public void mouseExited(MouseEvent iMe) {

		// EXITED is sent only if a component inside the title area received events before.
		if (lastMouseEventDispatchComponent != null) {

			mCursorHasJustEntered = false;
			mCursorHasJustExited = true;

			Point lPoint = iMe.getPoint();
			lPoint.translate(-offset, 0);

			Point p2 = SwingUtilities.convertPoint(mComp, lPoint,
					lastMouseEventDispatchComponent);
			dispatchEventToComponent(lastMouseEventDispatchComponent,
					MouseEvent.MOUSE_EXITED, p2.x, p2.y, iMe);

			// Cleared so that the next move inside the title area starts fresh.
			lastMouseEventDispatchComponent = null;
		}
	}

	public void mousePressed(MouseEvent iMe) {

		dispatchEvent(iMe);
	}

	public void mouseReleased(MouseEvent iMe) {
		dispatchEvent(iMe);
	}

	public void mouseDragged(MouseEvent iE) {

		dispatchEvent(iE);
	}

	/**
	 * This method manages the sub-component of the border according to the
	 * location of the mouse event.<br>
	 * If the event has taken place on the border but not in the sub-component
	 * of the border, then <code>dispatchComponent</code> will be null.<br>
	 * Otherwise, the event will be dispatched to the sub-component located at
	 * the point of the event.
	 * 
	 * @see #lastMouseEventDispatchComponent
	 */
	public void mouseMoved(MouseEvent iE) {

		if (mRect != null) {

			// Restores the bounds before hit-testing, because painting may change them.
			mComp.setBounds(mRect);
			Component dispatchComponent = null;

			Point lPoint = iE.getPoint();

			if (mRect.contains(lPoint)) {
				lPoint.translate(-offset, 0);

				dispatchComponent = SwingUtilities.getDeepestComponentAt(mComp,
						lPoint.x, lPoint.y);

				Point p2 = SwingUtilities.convertPoint(mComp, lPoint,
						dispatchComponent);

				mCursorHasJustExited = false;
				// The first move inside the title area produces ENTERED before the move itself is
				// forwarded.
				if (!mCursorHasJustEntered) {
					mCursorHasJustEntered = true;
					dispatchEventToComponent(dispatchComponent,
							MouseEvent.MOUSE_ENTERED, p2.x, p2.y, iE);
				} else if (dispatchComponent != lastMouseEventDispatchComponent) {
					// compute relative coords from the perspective of the
					// lastMouseEventDispatchComponent
					Point pLastComp = SwingUtilities.convertPoint(mComp,
							lPoint, lastMouseEventDispatchComponent);

					// Feed mouse exit to the last component
					dispatchEventToComponent(lastMouseEventDispatchComponent,
							MouseEvent.MOUSE_EXITED, pLastComp.x, pLastComp.y,
							iE);

					// Feed mouse entered to the current component
					dispatchEventToComponent(dispatchComponent,
							MouseEvent.MOUSE_ENTERED, p2.x, p2.y, iE);
				}

				// The move itself is forwarded after any ENTERED or EXITED events.
				dispatchEventToComponent(dispatchComponent, iE.getID(), p2.x,
						p2.y, iE);
			} else {

				// not inside our component
				mCursorHasJustEntered = false;
				// Only the first move outside sends EXITED; later moves outside are ignored.
				if (!mCursorHasJustExited) {
					mCursorHasJustExited = true;

					Point p2 = SwingUtilities.convertPoint(mComp, lPoint,
							lastMouseEventDispatchComponent);
					dispatchEventToComponent(lastMouseEventDispatchComponent,
							MouseEvent.MOUSE_EXITED, p2.x, p2.y, iE);
				}
			}

			// Set to null when the cursor is outside, so mouseExited then sends nothing.
			lastMouseEventDispatchComponent = dispatchComponent;
		}
	}

	public class InnerComponentListener implements PropertyChangeListener,
			ItemListener {

		public void propertyChange(PropertyChangeEvent evt) {

			// Of all property changes, only "enabled" triggers a repaint.
			if ("enabled".equals(evt.getPropertyName())) {
				if (mRect != null) {
					mContainer.repaint(mRect);
				}
			}
		}

		public void itemStateChanged(ItemEvent e) {

			if (mRect != null) {
				mContainer.repaint(mRect);
			}
		}
	}
}
