package com.velnonex.ibis.configuration.form;

import java.awt.Component;
import java.awt.Container;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;

import org.dom4j.Element;

/**
 * drag and drop support for copying xul commands
 * 
 */

public class XulComponentDnD implements DragGestureListener, DragSourceListener
{

	private static final String WORK_MARKER = "__workMarker";
	private Element _xulCommand;

	/**
	 * This flag is shared by every instance and stays false until setEnabled(true), so no drag
	 * starts by default.
	 */
	private static boolean __enabled;

	public static void setEnabled(boolean b)
	{
		__enabled = b;
	}

	public XulComponentDnD(Element element)
	{
		_xulCommand = element;
	}

	public static void disableDrop(Component component)
	{
		// A placeholder is flagged with the work marker and its parent
		// is handled instead.
		if (component instanceof PlaceholderComponent
			&& component.getName() != XulComponentDnD.WORK_MARKER) // prevent re-entrant
		{
			component.setName(XulComponentDnD.WORK_MARKER);
			component = component.getParent();
		}

		// remove drop support from the component and all its children
		component.setDropTarget(null);

		if (component instanceof Container)
		{
			Component[] compArray = ((Container)component).getComponents();
			if (compArray != null)
			{
				for (int i=0; i < compArray.length; i++)
				{
					disableDrop(compArray[i]);
				}
			}
		}
	}

	public void dragGestureRecognized(DragGestureEvent dge)
	{
		if (!__enabled)
			return;

		dge.startDrag(DragSource.DefaultCopyDrop, new XulNodeTransferable(new XulTreeNode(_xulCommand)), this);

		// no drop into a component involved in a drag
		disableDrop(dge.getComponent());
	}
	public void dragEnter(DragSourceDragEvent dsde)
	{
	}
	
	public void dragOver(DragSourceDragEvent dsde)
	{
	}
	
	public void dropActionChanged(DragSourceDragEvent dsde)
	{
	}
	
	public void dragDropEnd(DragSourceDropEvent dsde)
	{
	}
	
	public void dragExit(DragSourceEvent dse)
	{
	}

}
