/*
 * Each mouse move asks the subclass for the cell under the pointer; only when that cell differs
 * from currentCell is the old popup hidden and a new one shown. showTip builds a popup only for a
 * cell that is cut off, places it over the cell in screen coordinates, and fills it with the
 * cell's renderer at full width. Leaving the tip, or pressing on the component or on the tip,
 * hides it and resets currentCell. A press on the tip is also forwarded to the component.
 */
package com.velnonex.ibis.configuration.ui.datatip;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;

/**
 * Watches the mouse over a component and, when the cell under it is cut off by the visible
 * area, shows the whole cell in a popup over it (a data tip). The popup goes away when the mouse
 * leaves the cell.
 *
 * @param <T> the kind of component
 */
abstract class DataTipListener<T extends JComponent> extends MouseAdapter {

	/**
	 * currentCell goes back to NONE whenever the tip hides on a press or an exit, so the next move
	 * over the same cell shows the tip again.
	 */
	private DataTipCell currentCell = DataTipCell.NONE;
	private Popup popup;

	/** @return the cell at the point, or {@link DataTipCell#NONE} */
	abstract DataTipCell getCell(T component, Point point);

	@SuppressWarnings("unchecked")
	@Override
	public void mouseMoved(MouseEvent e) {
		T component = (T) e.getComponent();
		DataTipCell cell = getCell(component, e.getPoint());
		// Moves inside the same cell bounds change nothing; only a change of cell hides and
		// rebuilds the tip.
		if (!cell.isSameCell(currentCell)) {
			hideTip();
			currentCell = cell;
			if (cell.isSet()) {
				showTip(component, cell);
			}
		}
	}

	@Override
	public void mouseExited(MouseEvent e) {
		// the popup lies over the component; leaving into it keeps the tip
		if (popup == null || !e.getComponent().contains(e.getPoint())) {
			hideTip();
			currentCell = DataTipCell.NONE;
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		hideTip();
		currentCell = DataTipCell.NONE;
	}

	private void showTip(JComponent component, DataTipCell cell) {
		Rectangle bounds = cell.getCellBounds();
		Component renderer = cell.getRendererComponent();
		if (bounds == null || renderer == null) {
			return;
		}
		Dimension preferred = renderer.getPreferredSize();
		// The intersection is the part of the cell in sight. Example: bounds x 0 and width 80,
		// preferred width 150, visible part 80 wide: 150 > 80, so a tip 150 wide and one row high
		// is shown. A cell scrolled partly off the left, with bounds.x 20 and visible.x 50, also
		// gets a tip.
		Rectangle visible = component.getVisibleRect().intersection(bounds);
		// a tip is only needed where the cell is cut off
		if (preferred.width <= visible.width && bounds.x >= visible.x) {
			return;
		}
		Dimension size = new Dimension(Math.max(preferred.width, bounds.width), bounds.height);
		JComponent tip = new TipComponent(renderer, size);
		Point location = new Point(bounds.x, bounds.y);
		// Popups take screen coordinates, so the cell's top-left corner is converted, making the
		// tip cover the cell exactly.
		SwingUtilities.convertPointToScreen(location, component);
		popup = PopupFactory.getSharedInstance().getPopup(component, tip, location.x, location.y);
		// The tip lies over the cell and takes the mouse events there, so it needs its own
		// listener to hide on exit and to pass presses on.
		tip.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseExited(MouseEvent e) {
				hideTip();
				currentCell = DataTipCell.NONE;
			}

			@Override
			public void mousePressed(MouseEvent e) {
				// the click goes on to the component beneath
				hideTip();
				currentCell = DataTipCell.NONE;
				// The press is converted to the component's coordinates so it lands on the cell
				// beneath as though the tip were not there.
				MouseEvent converted = SwingUtilities.convertMouseEvent(tip, e, component);
				component.dispatchEvent(converted);
			}
		});
		popup.show();
	}

	/**
	 * With no popup shown this does nothing, so callers may hide repeatedly.
	 */
	private void hideTip() {
		if (popup != null) {
			popup.hide();
			popup = null;
		}
	}

	/** Paints the renderer of the cell at its full width. */
	private static class TipComponent extends JToolTip {
		/**
		 * The renderer is painted through a CellRendererPane, as Swing lists, trees and tables do,
		 * rather than being added to the tip as a child.
		 */
		private final CellRendererPane rendererPane = new CellRendererPane();
		private final Component renderer;
		private final Dimension size;

		TipComponent(Component renderer, Dimension size) {
			this.renderer = renderer;
			this.size = size;
			add(rendererPane);
			// Without a border the renderer's content lines up with the cell beneath.
			setBorder(null);
		}

		@Override
		public Dimension getPreferredSize() {
			return size;
		}

		@Override
		protected void paintComponent(java.awt.Graphics g) {
			// The background is filled first because a renderer that is not opaque would let the
			// tooltip background show through.
			g.setColor(renderer.getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
			rendererPane.paintComponent(g, renderer, this, 0, 0, getWidth(), getHeight(), true);
		}
	}
}
