/*
 * Opens a dialog showing an association from a constraints diagram. The constructor stores the
 * draw surface and the association line. canPerform requires both to be non-null. perform wraps
 * the line's value in a new UMLAssociation and shows it in an AssociationViewDialog.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.dialogs.AssociationViewDialog;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.AssociationConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLAssociation;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

/**
 * This action opens the association properties dialog. 
 *
 */
public class ViewAssociationAction extends AbstractToolsetAction {

    private final ConstraintsDiagramDrawSurface drawSurface;
    private final AssociationConnectionLine associationConnectionLine;

    public ViewAssociationAction(DrawSurface drawSurface, AssociationConnectionLine association) {
        super(BasePanel.getLangString("BusinessWorkflowContextMenuViewModule"));
        // The cast fails at construction if the surface is not a constraints diagram surface.
        this.drawSurface = (ConstraintsDiagramDrawSurface) drawSurface;
        associationConnectionLine = association;
    }

    @Override
    public boolean canPerform() {
        if (super.canPerform()) {
            // Both references are final and come from the constructor, so this result only changes
            // if they were given as null.
            return (drawSurface != null && associationConnectionLine != null);
        }
        return false;
    }

    @Override
    public void perform(ActionEvent event) throws VelnonexException {
    	ConstraintsDiagramDrawElementValue drawElementValue = (ConstraintsDiagramDrawElementValue) associationConnectionLine.getDrawElementValue();
		// A fresh UMLAssociation is built from the line's value on every invocation; nothing is
		// cached on the value.
		UMLAssociation association = new UMLAssociation(drawElementValue);
		
		// open the view dialog
		AssociationViewDialog dialog = new AssociationViewDialog(drawSurface, association);
		dialog.pack();
		// The dialog is centered on its own owner window.
		dialog.setLocationRelativeTo(dialog.getOwner());
		dialog.setVisible(true);
    }
}
