/*
 * Makes a change to element properties undoable by storing a copy of each element's property map
 * and then replacing the live map with that copy when restoring.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.undoredo;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.util.Hashtable;

public class UndoableModulePropertiesEdit extends AbstractUndoableDrawElementsEdit {

	
	public UndoableModulePropertiesEdit(DrawSurface drawSurface) {
		super(drawSurface);
	}

	
	@Override
	protected void keepDrawElementValue(Hashtable<DrawElement, Object> localContainer,
			DrawElement drawElement) {
		// Elements without a value are not recorded, so nothing is restored for them.
		if (drawElement != null) {
			DrawElementValue currentDrawElementValue = drawElement.getDrawElementValue();
			if (currentDrawElementValue != null) {
				localContainer.put(drawElement, currentDrawElementValue.getProperties().copy());
			}
		}
	}

	@Override
	protected void setDrawElementValue(DrawElement drawElement, Object value) {
		// Clearing first removes keys added after the copy was taken; values that are not a
		// MapProperty are ignored.
		if (value instanceof MapProperty) {
			DrawElementValue drawElementValue = drawElement.getDrawElementValue();
			drawElementValue.getProperties().clear();
			drawElementValue.getProperties().setProperties((MapProperty) value);
		}
	}
}
