package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.XsdDrawElementRemovalTool;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml.XsdUMLUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableDeleteDrawElementEdit;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

import javax.swing.undo.UndoableEdit;

/**
 * Action for removing a connection-line in a UML Constraints Diagram between two elements.
 * This contains the handling for a removal of a connection that correlates to an already
 * created XSD mapping reference.
 *
 */
public class RemoveUMLConnectionLineAction extends AbstractToolsetAction {

	private ConstraintsDiagramDrawSurface drawSurface;
	private ConnectionDrawElement connectionDrawElement;

	public RemoveUMLConnectionLineAction(ConstraintsDiagramDrawSurface drawSurface, ConnectionDrawElement myConnectionDrawElement) {
		this.drawSurface = drawSurface;
		this.connectionDrawElement = myConnectionDrawElement;
		setName(getLangString("Disconnect"));
	}

	@Override
	public void perform(ActionEvent event) throws VelnonexException {
		UndoableEdit undoableEdit;
		// Connections that belong to an XSD mapping go through the removal tool, which also
		// handles the mapping reference and returns its own undoable edit. Other connections are
		// only taken out of the draw model.
		if (drawSurface.hasXsdMapping() && XsdUMLUtil.isXsdRelatedDrawElement(connectionDrawElement)) {
			undoableEdit = XsdDrawElementRemovalTool.removeDrawElement(drawSurface, connectionDrawElement);
		} else {
			// just remove the element from the drawmodel
			drawSurface.damageDrawElement(connectionDrawElement);
			drawSurface.getModel().remove(connectionDrawElement);
			undoableEdit = new UndoableDeleteDrawElementEdit(drawSurface, connectionDrawElement);
		}
		// Both branches publish exactly one edit, synchronously, so the removal appears in
		// undo/redo.
		ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableEdit);
	}
}
