/*
 * Tints an icon in three steps: it paints the icon into an offscreen ARGB image, fills that image
 * with the color through an alpha-weighted composite, and draws the result at the requested
 * position. The size always comes from the wrapped icon.
 */
package com.velnonex.ibis.configuration.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

/**
 * An icon painted with a color laid over its opaque pixels at the given alpha (0 keeps the icon,
 * 1 paints it in the plain color).
 */
public class ColoredIcon implements Icon {

	private final Icon icon;
	private final Color color;
	private final float alpha;

	public ColoredIcon(Icon icon, Color color, float alpha) {
		this.icon = icon;
		this.color = color;
		this.alpha = alpha;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		// A BufferedImage cannot have a zero or negative size, so an empty icon paints nothing.
		if (getIconWidth() <= 0 || getIconHeight() <= 0) {
			return;
		}
		// The offscreen image limits the fill to this icon's own pixels; filling on g directly
		// would also cover whatever was already painted there.
		BufferedImage image = new BufferedImage(getIconWidth(), getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D ig = image.createGraphics();
		icon.paintIcon(c, ig, 0, 0);
		// SRC_ATOP keeps the icon's shape: the color only lands where the icon has pixels
		ig.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, alpha));
		ig.setColor(color);
		ig.fillRect(0, 0, image.getWidth(), image.getHeight());
		ig.dispose();
		g.drawImage(image, x, y, null);
	}

	@Override
	public int getIconWidth() {
		return icon.getIconWidth();
	}

	@Override
	public int getIconHeight() {
		return icon.getIconHeight();
	}
}
