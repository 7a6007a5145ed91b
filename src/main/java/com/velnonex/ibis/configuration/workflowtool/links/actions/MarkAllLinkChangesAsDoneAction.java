/*
 * Menu action that clears every link change from a draw element in one undoable step. It drops the
 * parent's LinkChanges property, removes the marker shape from the model, and records the parent's
 * before and after states for undo. It then repaints and tells the model the parent changed.
 */
package com.velnonex.ibis.configuration.workflowtool.links.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableModuleSettingsEdit;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.LinkChangesElement;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

public class MarkAllLinkChangesAsDoneAction extends AbstractToolsetAction {

	private DrawSurface drawSurface;
	private DrawElement linkChangesElementParent;
	private LinkChangesElement linkChangesElement;

	public MarkAllLinkChangesAsDoneAction(DrawSurface drawSurface, DrawElement linkChangesElementParent, LinkChangesElement linkChangesElement) {
		this.drawSurface = drawSurface;
		this.linkChangesElementParent = linkChangesElementParent;
		this.linkChangesElement = linkChangesElement;
		setName(getLangString("LinkChanges.MarkAllAsDone.menu"));
	}

	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		DrawElementValue value = linkChangesElementParent.getDrawElementValue();
		UndoableModuleSettingsEdit undoableEdit = new UndoableModuleSettingsEdit(drawSurface);
		// The old state must be captured before anything is removed, or undo would restore the
		// already stripped value.
		undoableEdit.keepOldDrawElementValues(new DrawElement[] { linkChangesElementParent });

		value.getProperties().removeProperty("LinkChanges");
		drawSurface.getModel().remove(linkChangesElement);
		// Captured only after both removals, so redo reproduces the complete clearing.
		undoableEdit.keepNewDrawElementValues(new DrawElement[] { linkChangesElementParent });
		// Hands the finished edit to the undo/redo listeners synchronously, before the repaint
		// below.
		ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableEdit);
		drawSurface.repaintRegion(null);
		drawSurface.repaintDrawSurface();
		// The parent is updated because its properties lost the LinkChanges entry.
		drawSurface.getModel().update(linkChangesElementParent);
	}

}
