/*
 * Icon that lines up a list of icons along one axis. Width and height are recomputed from the list
 * on every call, so icons added later with addIcon are included. Null entries are skipped
 * everywhere and take no space.
 */
package com.velnonex.ibis.configuration.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;

/**
 * Paints several icons side by side (or one above the other), in the order they were given. Each
 * icon is centred across the other direction.
 */
public class MultiIcon implements Icon {

	public enum Alignment {
		HORIZONTAL, VERTICAL
	}

	private final Alignment alignment;
	private final List<Icon> icons = new ArrayList<>();

	public MultiIcon(Alignment alignment, Icon... icons) {
		this.alignment = alignment;
		this.icons.addAll(Arrays.asList(icons));
	}

	public void addIcon(Icon icon) {
		icons.add(icon);
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		// Both sizes are computed once before the loop, because x or y moves forward as each icon
		// is painted.
		int width = getIconWidth();
		int height = getIconHeight();
		for (Icon icon : icons) {
			if (icon == null) {
				continue;
			}
			if (alignment == Alignment.HORIZONTAL) {
				// Each icon is centred across the axis. For example, icons 16 and 8 high give a
				// height of 16, and the smaller one is drawn at y + 4.
				icon.paintIcon(c, g, x, y + (height - icon.getIconHeight()) / 2);
				x += icon.getIconWidth();
			} else {
				icon.paintIcon(c, g, x + (width - icon.getIconWidth()) / 2, y);
				y += icon.getIconHeight();
			}
		}
	}

	@Override
	public int getIconWidth() {
		int width = 0;
		for (Icon icon : icons) {
			if (icon != null) {
				// Along the axis the sizes add up; across it the largest one wins.
				width = alignment == Alignment.HORIZONTAL ? width + icon.getIconWidth() : Math.max(width, icon.getIconWidth());
			}
		}
		return width;
	}

	@Override
	public int getIconHeight() {
		int height = 0;
		for (Icon icon : icons) {
			if (icon != null) {
				height = alignment == Alignment.VERTICAL ? height + icon.getIconHeight() : Math.max(height, icon.getIconHeight());
			}
		}
		return height;
	}
}
