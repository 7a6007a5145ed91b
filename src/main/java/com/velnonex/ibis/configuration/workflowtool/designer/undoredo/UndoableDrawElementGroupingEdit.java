/*
 * Makes changes to the grouping of draw elements undoable by recording each element's group parent
 * before and after the change. keepOldGrouping must run before the change and keepNewGrouping
 * after it. undo and redo then reapply the matching recorded state through doGrouping.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.undoredo;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.GroupedDrawElement;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class UndoableDrawElementGroupingEdit extends AbstractUndoableEdit {

	/**
	 * Stored in place of a missing parent, so an element with no group is still recorded and gets
	 * released on restore.
	 */
	private static Object NOT_GROUPED = new Object();
	
	private DrawSurface drawSurface;
	
	/**
	 * Identity-keyed maps from each element to its parent group or NOT_GROUPED; a repeated element
	 * keeps its last recorded parent.
	 */
	private Map<DrawElement, Object> oldGroupingContainer = new IdentityHashMap<DrawElement, Object>();
	private Map<DrawElement, Object> newGroupingContainer = new IdentityHashMap<DrawElement, Object>();
	
	public UndoableDrawElementGroupingEdit(DrawSurface drawSurface) {
		this.drawSurface = drawSurface;
	}

	/**
	 * A null list records nothing, and the parent is read from the model as it is at call time.
	 */
	public void keepOldGrouping(ArrayList<DrawElement> drawElements) {
		if (drawElements != null) {
			for (DrawElement drawElement : drawElements) {
				GroupedDrawElement parentDrawElement = drawSurface.getModel().getParentDrawElement(drawElement);
				oldGroupingContainer.put(drawElement, parentDrawElement != null ? parentDrawElement : NOT_GROUPED);
			}
		}
	}
	
	public void keepNewGrouping(ArrayList<DrawElement> drawElements) {
		if (drawElements != null) {
			for (DrawElement drawElement : drawElements) {
				GroupedDrawElement parentDrawElement = drawSurface.getModel().getParentDrawElement(drawElement);
				newGroupingContainer.put(drawElement, parentDrawElement != null ? parentDrawElement : NOT_GROUPED);
			}
		}
	}
	
	@Override
	public void undo() throws CannotUndoException {
		super.undo();
		
		doGrouping(oldGroupingContainer);
	}
	
	@Override
	public void redo() throws CannotRedoException {
		super.redo();
		
		doGrouping(newGroupingContainer);
	}
	
	/**
	 * An element whose recorded value is a group is assigned to that group, and an element marked
	 * NOT_GROUPED is released. Each element is marked for repainting, and layer levels are
	 * recalculated once at the end.
	 */
	private void doGrouping(Map<DrawElement, Object> groupingContainer) {
		for (DrawElement drawElement : groupingContainer.keySet()) {
			Object groupingObject = groupingContainer.get(drawElement);
			
			if (groupingObject instanceof GroupedDrawElement) {
				drawSurface.getModel().assignToGroupedDrawElement(drawElement, (GroupedDrawElement) groupingObject);
			}
			else {
				drawSurface.getModel().releaseGroupedDrawElement(drawElement);
			}
			
			drawSurface.damageDrawElement(drawElement);
		}
		
		drawSurface.getLayerHandler().updateLayerLevels();
	}
	
}
