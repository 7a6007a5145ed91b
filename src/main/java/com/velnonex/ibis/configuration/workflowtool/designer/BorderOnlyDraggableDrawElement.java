/*
 * Marks a drawing element that reports whether only its border can be dragged.
 */
package com.velnonex.ibis.configuration.workflowtool.designer;

public interface BorderOnlyDraggableDrawElement extends DrawElement {

	public boolean isBorderOnlyDraggable();
}
