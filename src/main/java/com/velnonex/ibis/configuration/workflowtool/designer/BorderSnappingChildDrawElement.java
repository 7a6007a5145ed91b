package com.velnonex.ibis.configuration.workflowtool.designer;

/**
 * This interface marks a child DrawElement which can be placed on the border of or inside a parent DrawElement.
 */
public interface BorderSnappingChildDrawElement extends DrawElement {

	/**
	 * Border and inside placement are checked separately, so both may apply.
	 */
	public boolean canBePlacedOnBorderOf(DrawSurface drawSurface, DrawElement parentDrawElement);
	
	public boolean canBePlacedInside(DrawSurface drawSurface, DrawElement parentDrawElement);
}
