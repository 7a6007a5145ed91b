/*
 * Changes an intermediate event's trigger type as one undoable edit. The constructor takes its
 * label and icon from the target type. perform keeps the event's value, sets the trigger type on
 * the module data object, saves the settings into the value read at the start and keeps the value
 * again. It then posts the edit to the undo history and redraws the event and updates it in the
 * model.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNIntermediateEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNIntermediateEventType;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.IntermediateEvent;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableModuleSettingsEdit;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

/**
 * Sets the type of an intermediate event
 */
public class ChangeIntermediateEventTypeAction extends AbstractToolsetAction {

    private DrawSurface drawSurface;
    private IntermediateEvent intermediateEvent;
    private BPMNIntermediateEventType newType;

   public ChangeIntermediateEventTypeAction ( DrawSurface drawSurface, IntermediateEvent intermediateEvent,  BPMNIntermediateEventType newType){
       this.drawSurface = drawSurface;
       this.intermediateEvent = intermediateEvent;
       this.newType = newType;
       setName(newType.getDisplayName());
       // Name and icon come from the target type, so each instance of the action shows the trigger
       // it sets.
       setIcon(newType.getToolIcon());
   }

    @Override
    public void perform(ActionEvent event) throws VelnonexException {
        DrawElementValue oldValue = intermediateEvent.getDrawElementValue();
        UndoableModuleSettingsEdit undoableEdit =new UndoableModuleSettingsEdit(drawSurface);
        // Snapshot before setTriggerType; if it were taken after, undo would restore the new
        // trigger instead of the old one.
        undoableEdit.keepOldDrawElementValues(new DrawElement[] {intermediateEvent});

        BPMNIntermediateEvent moduleObject = intermediateEvent.getModuleSpecificDataObject();
        moduleObject.setTriggerType( newType );
        // The trigger type reaches the event's stored value only through this save, and the
        // following snapshot reads it.
        moduleObject.saveSettingsTo(oldValue);

        undoableEdit.keepNewDrawElementValues(new DrawElement[] {intermediateEvent});

        // The edit is posted only once it holds both the old and the new value.
        ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableEdit);
        
        
        // Repaint and model update run after the undo entry is posted.
        drawSurface.repaintDrawElement(intermediateEvent);
        drawSurface.getModel().update(intermediateEvent);
    }


}
