/*
 * Records before-and-after values for a set of draw elements and writes them back on Swing undo or
 * redo. Callers fill the old map through the keepOld methods before a change and the new map
 * through the keepNew methods after it. Each of these goes through the abstract
 * keepDrawElementValue, which decides what value is captured. undo applies the old map and redo
 * the new one through setDrawElementValue, wrapped in pre and post hooks, then repaints the
 * surface and marks its model changed.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.undoredo;

import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Pool;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public abstract class AbstractUndoableDrawElementsEdit extends AbstractUndoableEdit
{

	protected DrawSurface drawSurface;

	/**
	 * Both maps stay null until the first matching keep call. A null map makes the matching undo
	 * or redo restore nothing, but the surface is still repainted. Keeping the same element twice
	 * overwrites the earlier value, so the last captured value wins.
	 */
	protected Hashtable<DrawElement, Object> oldDrawElementValues = null;
	protected Hashtable<DrawElement, Object> newDrawElementValues = null;

	public AbstractUndoableDrawElementsEdit(DrawSurface drawSurface)
	{
		super();
		this.drawSurface = drawSurface;
	}

	@Override
	public void undo() throws CannotUndoException
	{
		// super.undo throws CannotUndoException when the edit cannot be undone, before any value
		// is touched.
		super.undo();
		preUndo();
		undoOrRedo(oldDrawElementValues);
		postUndo();
		finalizeUndoOrRedo();
	}
	
	protected void preUndo()
	{
	}
	
	protected void postUndo()
	{
	}

	@Override
	public void redo() throws CannotRedoException
	{
		super.redo();
		preRedo();
		undoOrRedo(newDrawElementValues);
		postRedo();
		finalizeUndoOrRedo();
	}
	
	protected void preRedo()
	{
	}
	
	protected void postRedo()
	{
	}
	
	private void undoOrRedo(Hashtable drawElementValues)
	{
		if (drawElementValues != null)
		{
			if (!drawElementValues.isEmpty())
			{
				List<DrawElement> elements = new ArrayList<DrawElement>(drawElementValues.size());
				elements.addAll(drawElementValues.keySet());
				// Pools sort after every other element, so their values are applied last. The sort
				// is stable, but the other elements follow Hashtable key order, which is
				// unspecified.
				Collections.sort(elements, new Comparator<DrawElement>() {

					public int compare(DrawElement o1, DrawElement o2) {
						if (o1 instanceof Pool) return (o2 instanceof Pool) ? 0 : 1;
						if (o2 instanceof Pool) return -1;
						return 0;
					}
				});
				for (DrawElement drawElement : elements)
				{
					setDrawElementValue(drawElement, drawElementValues.get(drawElement));
				}
			}
		}
	}

	/**
	 * Runs after the post hook on both undo and redo: the surface is repainted first, then the
	 * model change is signalled.
	 */
	protected void finalizeUndoOrRedo()
	{
		drawSurface.repaintDrawSurface();
		drawSurface.getModel().changed();
	}
	
	protected abstract void setDrawElementValue(DrawElement drawElement, Object value);

	public void keepOldDrawElementValue(DrawElement drawElement)
	{
		if (drawElement != null)
		{
			keepOldDrawElementValues(new DrawElement[] { drawElement });
		}
	}
	
	public void keepOldDrawElementValues(DrawElement[] drawElements)
	{
		if (drawElements != null)
		{
			// The map is created even for an empty array, so an empty map differs from a null one
			// but restores nothing.
			if (oldDrawElementValues == null)
			{
				oldDrawElementValues = new Hashtable<DrawElement, Object>();
			}

			keepDrawElementValues(oldDrawElementValues, drawElements);
		}
	}

	public void keepOldDrawElementValues(List<? extends DrawElement> drawElements)
	{
		// Null or empty lists are ignored here, unlike the array overload, which creates the map
		// for an empty array.
		if (drawElements != null && !drawElements.isEmpty())
		{
			keepOldDrawElementValues(drawElements.toArray(new DrawElement[drawElements.size()]));
		}
	}

	public void keepNewDrawElementValue(DrawElement drawElement)
	{
		if (drawElement != null)
		{
			keepNewDrawElementValues(new DrawElement[] { drawElement });
		}
	}
	
	public void keepNewDrawElementValues(DrawElement[] drawElements)
	{
		if (drawElements != null)
		{
			if (newDrawElementValues == null)
			{
				newDrawElementValues = new Hashtable<DrawElement, Object>();
			}

			keepDrawElementValues(newDrawElementValues, drawElements);
		}
	}
		
	public void keepNewDrawElementValues(List<? extends DrawElement> drawElements)
	{
		if (drawElements != null && !drawElements.isEmpty())
		{
			keepNewDrawElementValues(drawElements.toArray(new DrawElement[drawElements.size()]));
		}
	}

	private void keepDrawElementValues(Hashtable<DrawElement, Object> localContainer,
			DrawElement[] drawElements)
	{
		for (DrawElement drawElement : drawElements)
		{
			keepDrawElementValue(localContainer, drawElement);
		}
	}
	
	protected abstract void keepDrawElementValue(Hashtable<DrawElement, Object> localContainer,
			DrawElement drawElement);
}
