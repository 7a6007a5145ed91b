/*
 * Supplies fixed shadow settings for drawing diff diagram elements: one color chosen at
 * construction, an offset of -6 on both axes, a size of 6 and full opacity, applied to every
 * element since none is skipped.
 */
package com.velnonex.ibis.configuration.workflowtool.diff;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ShadowPainterSettings;

import java.awt.Color;

public class DiffShadowPainterSettings implements ShadowPainterSettings {

	/**
	 * Defaults to black when the no-argument constructor is used.
	 */
	private Color shadowColor = Color.BLACK;
	
	public DiffShadowPainterSettings() {
		// Use black
	}
	
	public DiffShadowPainterSettings(Color theShadowColor) {
		shadowColor = theShadowColor;
	}
	
	@Override
	public final Color getColor() {
		return shadowColor;
	}

	@Override
	public final int getShadowDeltaX() {
		return -6;
	}

	@Override
	public final int getShadowDeltaY() {
		return -6;
	}

	@Override
	public final float getShadowOpacity(DrawElement theDrawElement) {
		return 1.0f;
	}

	@Override
	public final int getShadowSize(DrawElement theDrawElement) {
		return 6;
	}

	@Override
	public final boolean skipDrawElement(DrawElement theDrawElement) {
		return false;
	}
}
