/*
 * Saves and restores where a connection line label sits along its line, stored as the Double
 * percent from the source end, for undo and redo.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.undoredo;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;

import java.util.Hashtable;

public class UndoableConnectionLineLabelPosEdit extends AbstractUndoableDrawElementsEdit
{

	public UndoableConnectionLineLabelPosEdit(DrawSurface drawSurface)
	{
		super(drawSurface);
	}

	@Override
	protected void setDrawElementValue(DrawElement drawElement, Object value)
	{
		// Elements other than labels are skipped here, and keepDrawElementValue never stores them.
		if (drawElement instanceof ConnectionLineLabel)
		{
			ConnectionLineLabel connectionLineLabel = (ConnectionLineLabel) drawElement;
			Double percentFromSource = (Double) value;
			connectionLineLabel.setPercentFromSource(percentFromSource);
		}
	}

	@Override
	protected void keepDrawElementValue(Hashtable<DrawElement, Object> localContainer,
			DrawElement drawElement)
	{
		if (drawElement instanceof ConnectionLineLabel)
		{
			ConnectionLineLabel connectionLineLabel = (ConnectionLineLabel) drawElement;
			// The percentage is boxed into a Double because the Hashtable holds objects, and
			// setDrawElementValue casts it back.
			Double percentFromSource = new Double(connectionLineLabel.getPercentFromSource());
			localContainer.put(connectionLineLabel, percentFromSource);
		}

	}
}
