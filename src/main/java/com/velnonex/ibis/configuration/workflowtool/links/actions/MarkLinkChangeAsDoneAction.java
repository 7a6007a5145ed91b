/*
 * Menu action that marks a single link change as done in one undoable step. It removes the given
 * entry from the marker shape's link-change property. Only when no changes remain does it also
 * drop the parent's LinkChanges property and remove the marker shape. The parent's before and
 * after states are kept for undo, and the surface is then repainted and the parent updated.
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
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.awt.event.ActionEvent;

public class MarkLinkChangeAsDoneAction extends AbstractToolsetAction {

	private DrawSurface drawSurface;
	private DrawElement linkChangesElementParent;
	private LinkChangesElement linkChangesElement;
	private MapProperty linkChangeMapProperty;

	public MarkLinkChangeAsDoneAction(DrawSurface drawSurface, DrawElement linkChangesElementParent, LinkChangesElement linkChangesElement,
			MapProperty linkChangeMapProperty) {
		this.drawSurface = drawSurface;
		this.linkChangesElementParent = linkChangesElementParent;
		this.linkChangesElement = linkChangesElement;
		this.linkChangeMapProperty = linkChangeMapProperty;
		setName(getLangString("LinkChanges.MarkAsDone.menu"));
	}

	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		DrawElementValue value = linkChangesElementParent.getDrawElementValue();
		UndoableModuleSettingsEdit undoableEdit = new UndoableModuleSettingsEdit(drawSurface);
		// Snapshot taken before the removal, so undo brings the entry back.
		undoableEdit.keepOldDrawElementValues(new DrawElement[] { linkChangesElementParent });

		linkChangesElement.getLinkChangesProperty().removeProperty(linkChangeMapProperty);
		// Example: with two pending changes, the first call leaves one and keeps the marker; the
		// second empties it and removes both the property and the marker.
		if (!linkChangesElement.hasLinkChanges()) {
			value.getProperties().removeProperty("LinkChanges");
			drawSurface.getModel().remove(linkChangesElement);
		}
		// Taken after whichever removals ran, so redo matches this call exactly.
		undoableEdit.keepNewDrawElementValues(new DrawElement[] { linkChangesElementParent });
		// Registers the edit with the undo/redo listeners synchronously.
		ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableEdit);
		drawSurface.repaintRegion(null);
		drawSurface.repaintDrawSurface();
		drawSurface.getModel().update(linkChangesElementParent);
	}

}
