package com.velnonex.ibis.configuration.workflowtool.designer;

/**
 * should be implemented by all draw elements that are able
 * to make use of the mouse over effect (or anything else
 * that requires a "hovered" attribute.)
 *
 */
public interface HoverableDrawElement extends DrawElement {
	/**
	 * Hovered state; the caller sets and resets it.
	 */
	public boolean isHovered();
	public void setHovered(boolean hovered);	
}
