/*
 * Fixed highlight shadow settings: a constant color, size 10, full opacity, offset -10 on both
 * axes. No draw element is ever skipped, and no value depends on the element passed.
 */
package com.velnonex.ibis.configuration.workflowtool.designer;

import java.awt.Color;

public class HighlightShadowPainterSettings implements ShadowPainterSettings {

	private static Color SHADOW_COLOR = new Color(117, 159, 33);

	@Override
	public Color getColor() {
		return SHADOW_COLOR;
	}

	@Override
	public boolean skipDrawElement(DrawElement drawElement) {
		return false;
	}

	@Override
	public int getShadowSize(DrawElement drawElement) {
		return 10;
	}

	@Override
	public float getShadowOpacity(DrawElement drawElement) {
		return 1.0f;
	}

	@Override
	public int getShadowDeltaX() {
		return -10;
	}

	@Override
	public int getShadowDeltaY() {
		return -10;
	}
}
