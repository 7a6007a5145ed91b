/*
 * Composite icon that paints the base icon at x, y and then the decoration on top of it, centred
 * in the combined box. Its size is the larger of the two icons in each direction.
 */
package com.velnonex.ibis.configuration.ui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon with a second, decorating icon painted over it at the given location.
 */
public class DecoratedIcon implements Icon {

	public enum Location {
		CENTER
	}

	private final Icon icon;
	private final Icon decoration;
	private final Location location;

	public DecoratedIcon(Icon icon, Icon decoration, Location location) {
		this.icon = icon;
		this.decoration = decoration;
		this.location = location;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		icon.paintIcon(c, g, x, y);
		// With a null location only the base icon is painted. For example, a 16x16 base with an
		// 8x8 decoration puts the decoration at x+4, y+4.
		if (location == Location.CENTER) {
			decoration.paintIcon(c, g, x + (getIconWidth() - decoration.getIconWidth()) / 2,
					y + (getIconHeight() - decoration.getIconHeight()) / 2);
		}
	}

	@Override
	public int getIconWidth() {
		return Math.max(icon.getIconWidth(), decoration.getIconWidth());
	}

	@Override
	public int getIconHeight() {
		return Math.max(icon.getIconHeight(), decoration.getIconHeight());
	}
}
