/*
 * Undoes moves and resizes using the base class maps and hooks. Plain elements are restored from a
 * copied Rectangle of their bounds, and connection lines from their juncture collection. Other
 * edits can be chained: they are undone in reverse order after this edit's own values are
 * restored, and redone in insertion order afterwards.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.undoredo;

import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public class UndoableBoundsEdit extends AbstractUndoableDrawElementsEdit
{

	/**
	 * Marked transient, so chained edits are left out of Java serialization. The list stays null
	 * until the first non-null edit is added.
	 */
	private transient List<UndoableEdit> otherUndoableEdits;

	public UndoableBoundsEdit(DrawSurface drawSurface)
	{
		super(drawSurface);
	}
	
	/**
	 * Adds another UNDOABLE edit to this class, so once this class is called to
	 * undo/redo, that operation will also be performed for the added UnEdit
	 * 
	 * @param undoableEdit
	 *            UnEdit to add
	 */
	public void addOtherEdit(UndoableEdit undoableEdit)
	{
		if (undoableEdit != null)
		{
			if (otherUndoableEdits == null)
			{
				otherUndoableEdits = new ArrayList<UndoableEdit>();
			}
			otherUndoableEdits.add(undoableEdit);
		}
	}
	
	public void keepOldBoundsOfDrawElements(List<DrawElement> drawElements)
	{
		keepOldDrawElementValues(drawElements);
	}
	
	public void keepNewBoundsOfDrawElements(List<DrawElement> drawElements)
	{
		keepNewDrawElementValues(drawElements);
	}
	
	/**
	 * Any ConnectionDrawElement is accepted, but only ConnectionLine instances get their junctures
	 * stored; other elements fall back to their bounds in keepDrawElementValue. A null list is
	 * ignored, while an empty one still creates the map.
	 */
	public void keepOldJunctures(List<? extends ConnectionDrawElement> connectionLines)
	{
		if (connectionLines != null) 
		{
			keepOldDrawElementValues(connectionLines.toArray(new DrawElement[0]));
		}
	}
	
	public void keepNewJunctures(List<? extends ConnectionDrawElement> connectionLines)
	{
		if (connectionLines != null) 
		{
			keepNewDrawElementValues(connectionLines.toArray(new DrawElement[0]));
		}
	}


	@SuppressWarnings("unchecked")
	@Override
	protected void setDrawElementValue(DrawElement drawElement, Object value)
	{
		// The Collection test routes juncture values to lines. A Rectangle stored for any other
		// element is applied as bounds, and any other pairing is skipped.
		if (drawElement instanceof ConnectionLine && value instanceof Collection)
		{
			ConnectionLine connectionLine = (ConnectionLine)drawElement;
			Collection<Point> junctures = (Collection<Point>)value;
			connectionLine.setJunctures(junctures);
		}
		else if (drawElement != null && value instanceof Rectangle)
		{
			Rectangle bounds = (Rectangle)value;
			drawElement.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
		}
	}

	@Override
	protected void keepDrawElementValue(Hashtable<DrawElement, Object> localContainer,
			DrawElement drawElement)
	{
		if (drawElement instanceof ConnectionLine)
		{
			ConnectionLine connectionLine = (ConnectionLine)drawElement;
			localContainer.put(connectionLine, connectionLine.getJunctures());
		}
		else if (drawElement != null)
		{
			// A new Rectangle is stored so the snapshot stays independent of the object that
			// getBounds returns.
			localContainer.put(drawElement, new Rectangle(drawElement.getBounds()));
		}

	}

	@Override
	public void undo() throws CannotUndoException
	{
		// Restores the kept values and repaints before the chained edits are undone, newest first.
		super.undo();
		
		if (otherUndoableEdits != null)
		{
			for (int i = otherUndoableEdits.size() - 1; i >= 0 ; i--)
			{
				UndoableEdit undoableEdit = otherUndoableEdits.get(i);
				undoableEdit.undo();
			}
		}
	}

	@Override
	public void redo() throws CannotRedoException
	{
		super.redo();
		
		if (otherUndoableEdits != null)
		{
			for (UndoableEdit undoableEdit : otherUndoableEdits)
			{
				undoableEdit.redo();
			}
		}
	}
}
