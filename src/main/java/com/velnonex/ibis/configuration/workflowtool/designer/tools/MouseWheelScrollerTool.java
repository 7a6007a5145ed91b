/*
 * Turns mouse-wheel motion over a draw surface into scrolling of its scroll pane. Shift+wheel
 * scrolls horizontally and an unmodified wheel scrolls vertically, by SCROLL_STEP per notch.
 * install stores the surface for the handler to read and uninstall clears it, so the handler
 * relies on running between those two calls.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.tools;

import com.velnonex.ibis.configuration.workflowtool.designer.AbstractTool;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JScrollBar;

public class MouseWheelScrollerTool extends AbstractTool {

		/**
		 * Scroll-bar units per wheel notch; for example a rotation of -2 at value 300 sets 300 +
		 * 50 * -2 = 200.
		 */
		public static final int SCROLL_STEP = 50;
		
		private MouseHandler mouseHandler;
		private DrawSurface drawSurface;
		
		public MouseWheelScrollerTool() {
			mouseHandler = new MouseHandler();
		}

		@Override
		public void install(DrawSurface drawSurface) {
			this.drawSurface = drawSurface;
			drawSurface.addMouseWheelListener(mouseHandler);
		}

		@Override
		public void uninstall(DrawSurface drawSurface) {
			drawSurface.removeMouseWheelListener(mouseHandler);
			this.drawSurface = null;
		}
		
		protected class MouseHandler implements MouseWheelListener {

			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				// Events already handled by another listener are left alone.
				if (e.isConsumed())
					return;
				
				// horizontal scrolling
				if (e.isShiftDown()) {
					e.consume();
					
					JScrollBar scrollBar = drawSurface.getScrollPane().getHorizontalScrollBar();
					int value = scrollBar.getValue();
					
					// JScrollBar keeps the value within its range, so scrolling past either end
					// stops at the edge.
					scrollBar.setValue(value + SCROLL_STEP * e.getWheelRotation());
				}
				
				// vertical scrolling
				else if (e.getModifiers() == 0) {
					e.consume();					
					
					JScrollBar scrollBar = drawSurface.getScrollPane().getVerticalScrollBar();
					int value = scrollBar.getValue();
					
					scrollBar.setValue(value + SCROLL_STEP * e.getWheelRotation());
				}
				
			}
		
		}
		
}
