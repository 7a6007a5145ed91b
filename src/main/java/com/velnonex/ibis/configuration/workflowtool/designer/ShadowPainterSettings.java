package com.velnonex.ibis.configuration.workflowtool.designer;

import java.awt.Color;

/**
 * encapsulates all settings used by the shadow painter: drop-shadow color, size, opacity, position of shadow
 * 
 * 
 * @see {@link ShadowPainter}
 *
 */
public interface ShadowPainterSettings {

	/**
	 * @return the color of the shadow
	 */
	Color getColor();
	/**
	 * 
	 * @param e draw element
	 * @return true if no shadow should be drawn for this element
	 */
	boolean skipDrawElement(DrawElement e);
	/**
	 * only invoked if {@link #skipDrawElement(DrawElement)} returned false
	 * @param e
	 * @return size of the shadow in pixel
	 */
	int getShadowSize(DrawElement e);
	/**
	 * only invoked if {@link #skipDrawElement(DrawElement)} returned false
	 * @param e
	 * @return opacity of the shadow, float {0....1}
	 */
	float getShadowOpacity(DrawElement e);
	/**
	 * offset in x direction in pixel
	 * @return returns 0 for centered, positive to the right, negative to the left
	 */
	int getShadowDeltaX();
	/**
	 * offset in y direction in pixel
	 * @return returns 0 for centered, positive to the bottom, negative to the top
	 */
	int getShadowDeltaY();
}
