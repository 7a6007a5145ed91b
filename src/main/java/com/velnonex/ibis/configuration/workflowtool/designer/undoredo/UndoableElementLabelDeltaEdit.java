/*
 * Makes a change to an element label's offset from its parent undoable by storing a copy of each
 * label's delta and setting it back on restore.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.undoredo;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabel;

import java.awt.Point;
import java.util.Hashtable;

public class UndoableElementLabelDeltaEdit extends AbstractUndoableDrawElementsEdit {

	/**
	 * Stands in for a null delta, because a Hashtable cannot hold null values.
	 */
	private static Boolean NO_DELTA = Boolean.TRUE;
	
	public UndoableElementLabelDeltaEdit(DrawSurface drawSurface) {
		super(drawSurface);
	}

	
	@Override
	protected void setDrawElementValue(DrawElement drawElement, Object value) {
		if (drawElement instanceof ElementLabel) {
			ElementLabel elementLabel = (ElementLabel) drawElement;

			// The stored Point is copied again, so later moves of the label cannot change the
			// stored value and it can be applied repeatedly.
			elementLabel.setDeltaFromParent(value != null && value != NO_DELTA ? new Point((Point) value) : null);
		}
	}
	
	
	@Override
	protected void keepDrawElementValue(Hashtable<DrawElement, Object> localContainer,
			DrawElement drawElement) {
		if (drawElement instanceof ElementLabel) {
			ElementLabel elementLabel = (ElementLabel) drawElement;
			
			Point currentDelta = elementLabel.getDeltaFromParent();
			// Copying the Point keeps the stored value apart from the label's live delta.
			localContainer.put(elementLabel, currentDelta == null ? NO_DELTA : new Point(currentDelta));
		}
	}

}
