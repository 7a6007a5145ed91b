/*
 * Sets an association's direction as one undoable step. The constructor labels the action with the
 * chosen direction's display name and icon. perform snapshots the association's value, sets the
 * direction on its module data object, saves those settings back into the association's value and
 * snapshots again. It then posts the edit to the undo history and redraws and updates the
 * association.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNAssociation;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNAssociationDirection;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Association;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableModuleSettingsEdit;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

public class ChangeAssociationDirectionAction extends AbstractToolsetAction {

    private DrawSurface drawSurface;
    private Association association;
    private BPMNAssociationDirection newDirection;

   public ChangeAssociationDirectionAction ( DrawSurface drawSurface, Association association,  BPMNAssociationDirection newDirection) {
       this.drawSurface = drawSurface;
       this.association = association;
       this.newDirection = newDirection;
       // Name and icon come from the target direction, so each instance of this action shows the
       // direction it applies.
       setName(newDirection.getDisplayName());
       setIcon( newDirection.getToolIcon() );
   }

    @Override
    public void perform(ActionEvent event) throws VelnonexException {
        UndoableModuleSettingsEdit undoableEdit =new UndoableModuleSettingsEdit(drawSurface);
        // Taken before the direction is set; a later snapshot would already hold the new direction
        // and undo would have nothing to restore.
        undoableEdit.keepOldDrawElementValues(new DrawElement[] {association});

        BPMNAssociation moduleObject = association.getModuleSpecificDataObject();
        moduleObject.setDirection( newDirection );
        // The new direction reaches the association's stored value only through this save, and the
        // next snapshot reads that value.
        moduleObject.saveSettingsTo(association.getDrawElementValue() );

        undoableEdit.keepNewDrawElementValues(new DrawElement[] {association});

        // Posted only after both snapshots exist, so the edit is complete when it is handed to
        // observers of this key.
        ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableEdit);
        
        
        drawSurface.repaintDrawElement(association);
        drawSurface.getModel().update(association);
    }


}
