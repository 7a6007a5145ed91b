/*
 * Stacks the visible components top to bottom, each as wide as the parent. layoutContainer first
 * gives every fix row its preferred height, then splits the height that is left over among the
 * fill rows. The preferred and minimum sizes add up the same rows with vgap between them.
 */
package com.velnonex.ibis.configuration.ui.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.List;

/**
 * Stacks the components of a container as rows, top to bottom in insertion order; every row takes
 * the full width. A row added with {@link #FIX} (or without a constraint) keeps its preferred
 * height; rows added with {@link #FILL} share the height that is left, but never shrink below
 * their minimum height. Invisible components take no room.
 */
public class RowLayout implements LayoutManager {

	/** Constraint for a row that keeps its preferred height. */
	public static final String FIX = "fix";
	/** Constraint for a row that takes a share of the free height. */
	public static final String FILL = "fill";

	/**
	 * Holds the components that were marked FILL; every other component is a fix row.
	 */
	private final List<Component> fillComponents = new ArrayList<>();
	private int vgap;

	public RowLayout() {
		this(6);
	}

	/**
	 * @param vgap the vertical gap between two rows
	 */
	public RowLayout(int vgap) {
		this.vgap = vgap;
	}

	public int getVgap() {
		return vgap;
	}

	public void setVgap(int vgap) {
		this.vgap = vgap;
	}

	@Override
	public void addLayoutComponent(String name, Component comp) {
		// Container.add calls this with a String constraint, and any string but FILL removes the
		// component from the fill rows, so re-adding it with FIX turns it back into a fix row. A
		// component added without a String constraint never reaches this method and stays a fix
		// row.
		if (FILL.equals(name)) {
			fillComponents.add(comp);
		} else {
			fillComponents.remove(comp);
		}
	}

	@Override
	public void removeLayoutComponent(Component comp) {
		fillComponents.remove(comp);
	}

	private List<Component> visibleComponents(Container parent) {
		List<Component> result = new ArrayList<>();
		for (Component c : parent.getComponents()) {
			if (c.isVisible()) {
				result.add(c);
			}
		}
		return result;
	}

	private Dimension layoutSize(Container parent, boolean minimum) {
		Insets insets = parent.getInsets();
		List<Component> components = visibleComponents(parent);
		int width = 0;
		// n visible rows have n - 1 gaps between them, and there are none when no row is visible.
		int height = Math.max(0, components.size() - 1) * vgap;
		for (Component c : components) {
			// For the minimum size, fill rows count their minimum height while fix rows keep their
			// preferred height, because layoutContainer never shrinks fix rows. Example: rows 20,
			// fill 30 with minimum 10, and 40, with gap 6: preferred height 102, minimum height
			// 82.
			Dimension d = minimum && fillComponents.contains(c) ? c.getMinimumSize() : c.getPreferredSize();
			width = Math.max(width, minimum ? c.getMinimumSize().width : d.width);
			height += d.height;
		}
		return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		return layoutSize(parent, false);
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		return layoutSize(parent, true);
	}

	@Override
	public void layoutContainer(Container parent) {
		Insets insets = parent.getInsets();
		int width = parent.getWidth() - insets.left - insets.right;
		List<Component> components = visibleComponents(parent);
		int[] heights = new int[components.size()];
		// height that is left for the fill rows after the fix rows and the gaps
		int free = parent.getHeight() - insets.top - insets.bottom - Math.max(0, components.size() - 1) * vgap;
		int fillCount = 0;
		for (int i = 0; i < heights.length; i++) {
			Component c = components.get(i);
			if (fillComponents.contains(c)) {
				fillCount++;
			} else {
				heights[i] = c.getPreferredSize().height;
				free -= heights[i];
			}
		}
		// the last fill row gets the remainder of the integer division
		int fillLeft = fillCount;
		// Example: height 200, no insets, gap 6, rows fix 20, fill, fill, fix 40: free = 200 - 12
		// - 20 - 40 = 128, so the fill rows get 64 and 64. With free 129 they get 64 and 65.
		for (int i = 0; i < heights.length; i++) {
			Component c = components.get(i);
			if (fillComponents.contains(c)) {
				int share = fillLeft == 1 ? free : free / fillLeft;
				// A fill row never goes below its minimum height. When free is too small, the rows
				// extend past the bottom of the parent. free drops by the share, not by the height
				// actually given.
				heights[i] = Math.max(share, c.getMinimumSize().height);
				free -= share;
				fillLeft--;
			}
		}
		int y = insets.top;
		for (int i = 0; i < heights.length; i++) {
			components.get(i).setBounds(insets.left, y, width, heights[i]);
			y += heights[i] + vgap;
		}
	}
}
