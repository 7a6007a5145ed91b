/*
 * Marks a draw element whose layer level is fixed and reported by its getter.
 */
package com.velnonex.ibis.configuration.workflowtool.designer;

public interface FixedLayerLevelDrawElement extends DrawElement {
	public int getFixedLayerLevel();
}
