/*
 * paint renders the element into an off-screen image. createShadow takes that image's alpha
 * channel, blurs it one axis at a time, tints it, and returns the result; paint draws it and then
 * the element on top. The settings object decides per element whether a shadow is drawn, and
 * supplies its size, opacity, color and offset.
 */
package com.velnonex.ibis.configuration.workflowtool.designer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Paints a draw element with a soft shadow around it: the element is drawn once into an image,
 * its shape (alpha) is blurred by the shadow size, filled with the shadow color at the shadow
 * opacity and drawn (shifted by the deltas) below the element, which is then painted normally.
 */
public final class ShadowPainter {

	private ShadowPainter() {
	}

	public static void paint(Graphics2D g, DefaultDrawElementRenderer renderer, ShadowPainterSettings settings) {
		DrawElement drawElement = renderer.getDrawElement();
		int width = renderer.getWidth();
		int height = renderer.getHeight();
		// Skipped elements and renderers with no area get no shadow, but they are still painted
		// below.
		if (!settings.skipDrawElement(drawElement) && width > 0 && height > 0) {
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D imageGraphics = image.createGraphics();
			// Copying the rendering hints makes the off-screen drawing match the target's
			// settings, so the shadow outline follows the element as drawn.
			imageGraphics.setRenderingHints(g.getRenderingHints());
			renderer.paintDrawElement(imageGraphics);
			imageGraphics.dispose();
			BufferedImage shadow = createShadow(image, settings.getShadowSize(drawElement),
					settings.getColor(), settings.getShadowOpacity(drawElement));
			// The shadow image has the renderer's own size, so the blur spreads only within that
			// area before the deltas shift it.
			g.drawImage(shadow, settings.getShadowDeltaX(), settings.getShadowDeltaY(), null);
		}
		// Painted last so the element lies over its shadow.
		renderer.paintDrawElement(g);
	}

	/** The alpha of the image, blurred (box blur, both directions) and colored. */
	static BufferedImage createShadow(BufferedImage image, int size, Color color, float opacity) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] alpha = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Keeps only the top byte of each ARGB pixel, which is its alpha, as a value from
				// 0 to 255.
				alpha[y * width + x] = image.getRGB(x, y) >>> 24;
			}
		}
		// Two one-dimensional passes together give a square box blur with a side of 2 * size + 1.
		alpha = blur(alpha, width, height, size, true);
		alpha = blur(alpha, width, height, size, false);
		// The color's own alpha is dropped; the shadow's transparency comes only from the blurred
		// alpha times the opacity.
		int rgb = color.getRGB() & 0xFFFFFF;
		BufferedImage shadow = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// For example, a blurred alpha of 200 at opacity 0.5 gives 100. The cap at 255
				// matters only for an opacity above 1.
				int a = Math.min(255, Math.round(alpha[y * width + x] * opacity));
				shadow.setRGB(x, y, (a << 24) | rgb);
			}
		}
		return shadow;
	}

	/** Averages each value with its neighbours up to radius away along rows or along columns. */
	private static int[] blur(int[] values, int width, int height, int radius, boolean horizontal) {
		// A radius of zero or less returns the same array, unblurred.
		if (radius <= 0) {
			return values;
		}
		int[] result = new int[values.length];
		int lines = horizontal ? height : width;
		int length = horizontal ? width : height;
		for (int line = 0; line < lines; line++) {
			for (int i = 0; i < length; i++) {
				int sum = 0;
				for (int k = i - radius; k <= i + radius; k++) {
					// Neighbours outside the row or column add nothing, yet the divisor stays 2 *
					// radius + 1, so edges fade. For radius 1, the first pixel of a row of 255s
					// gets (255 + 255) / 3 = 170.
					if (k >= 0 && k < length) {
						sum += values[horizontal ? line * width + k : k * width + line];
					}
				}
				// Integer division truncates, so averages are rounded down.
				result[horizontal ? line * width + i : i * width + line] = sum / (2 * radius + 1);
			}
		}
		return result;
	}
}
