/*
 * Restores the juncture points of connection elements on undo and redo. Each snapshot is stored as
 * a one-slot Object array that holds a copied list.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.undoredo;

import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

public class UndoableConnectionLineJunctorsEdit extends AbstractUndoableDrawElementsEdit
{

	public UndoableConnectionLineJunctorsEdit(DrawSurface drawSurface)
	{
		super(drawSurface);
	}

	@Override
	protected void setDrawElementValue(DrawElement drawElement, Object value)
	{
		if (drawElement instanceof ConnectionDrawElement)
		{
			ConnectionDrawElement connectionDrawElement = (ConnectionDrawElement) drawElement;
			// Expects the one-slot array built by keepDrawElementValue, whose slot 0 is the
			// juncture list.
			Object[] oldValues = (Object[]) value;
			connectionDrawElement.setJunctures((Collection) oldValues[0]);
		}
	}

	@Override
	protected void keepDrawElementValue(Hashtable<DrawElement, Object> localContainer, DrawElement drawElement)
	{
		if (drawElement instanceof ConnectionDrawElement)
		{
			ConnectionDrawElement connectionDrawElement = (ConnectionDrawElement) drawElement;
			// Copying into a new ArrayList keeps the stored snapshot unchanged when the line's
			// live junctures are edited later. Elements that are not connection elements are never
			// stored.
			Collection junctures = new ArrayList<>(connectionDrawElement.getJunctures());
			localContainer.put(connectionDrawElement, new Object[] { junctures });
		}
	}
}
