/*
 * Checks RowLayout, built with a gap between rows. Visible children are stacked at the container's
 * full width, plain and "fix" rows keep their preferred height, and "fill" rows split the height
 * that is left but not below their minimum. Hidden children take neither space nor a gap.
 */
package com.velnonex.ibis.configuration.ui.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;

import org.junit.jupiter.api.Test;

class RowLayoutTest {

	/**
	 * Width and preferred height are the row's own; the minimum height differs only in the shrink
	 * test.
	 */
	private static Component box(int width, int height, int minHeight) {
		Component c = new Component() {
		};
		c.setPreferredSize(new Dimension(width, height));
		c.setMinimumSize(new Dimension(width, minHeight));
		return c;
	}

	@Test
	void fixRowsKeepPreferredHeightAndFillRowsShareTheRest() {
		Container panel = new Container();
		panel.setLayout(new RowLayout(5));
		Component top = box(50, 20, 20);
		Component fill1 = box(80, 10, 10);
		Component hidden = box(80, 40, 40);
		Component fill2 = box(30, 10, 10);
		Component bottom = box(40, 30, 30);
		panel.add(top);
		panel.add(fill1, "fill");
		panel.add(hidden, "fix");
		// Hidden after being added, so visibility is read when sizes are computed, not when a
		// child joins.
		hidden.setVisible(false);
		panel.add(fill2, "fill");
		panel.add(bottom, "fix");

		// preferred: widest row, heights plus three gaps of the four visible rows
		assertEquals(new Dimension(80, 20 + 10 + 10 + 30 + 15), panel.getPreferredSize());

		panel.setSize(200, 165);
		panel.doLayout();
		// 165 - 20 - 30 - 15 = 100 for the two fill rows
		assertEquals(new Rectangle(0, 0, 200, 20), top.getBounds());
		// Each fill row gets 50 of the 100, and the rows start at y = 0, 20 + 5, 75 + 5 and 130 +
		// 5.
		assertEquals(new Rectangle(0, 25, 200, 50), fill1.getBounds());
		assertEquals(new Rectangle(0, 80, 200, 50), fill2.getBounds());
		assertEquals(new Rectangle(0, 135, 200, 30), bottom.getBounds());
	}

	@Test
	void fillRowsDoNotShrinkBelowTheirMinimum() {
		Container panel = new Container();
		panel.setLayout(new RowLayout(0));
		Component fix = box(10, 50, 50);
		Component fill = box(10, 100, 40);
		panel.add(fix);
		panel.add(fill, "fill");

		// 90 is the fix row's 50 plus the fill row's minimum of 40, not its preferred 100.
		assertEquals(new Dimension(10, 90), panel.getMinimumSize());
		panel.setSize(10, 60);
		panel.doLayout();
		// At a height of 60 only 10 would be left, but the fill row keeps its minimum of 40 and
		// reaches y = 90, past the panel's edge.
		assertEquals(40, fill.getHeight());
		assertEquals(50, fill.getY());
	}
}
