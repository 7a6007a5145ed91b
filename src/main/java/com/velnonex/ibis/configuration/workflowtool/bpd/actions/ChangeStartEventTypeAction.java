/*
 * Changes a start event's trigger type as one undoable edit. perform keeps the event's value, sets
 * the trigger type on the module data object and saves the settings into the value read at the
 * start. It then keeps the value again and posts the before and after pair to the undo history.
 * The event is then redrawn and updated in the model.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNStartEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNStartEventType;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.StartEvent;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableModuleSettingsEdit;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

/**
 * Action to change the type of an StartEvent. e.g. from a typical StartEvent to an ErrorEvent 
 */
public class ChangeStartEventTypeAction extends AbstractToolsetAction {
	private DrawSurface drawSurface;
	private StartEvent startEvent;
	private BPMNStartEventType newType;
	
	/**
	 * Creates the action
	 */
	public ChangeStartEventTypeAction ( DrawSurface drawSurface, StartEvent startEvent,  BPMNStartEventType newType) {
		this.drawSurface = drawSurface;
		this.startEvent = startEvent;
		this.newType= newType;
		setName(newType.getDisplayName());
		// The label and icon come from the target type, so the action shows the trigger it will
		// set.
		setIcon(newType.getToolIcon());
	}

	/**
	 * Changes the type of the start event
	 */
	@Override
	public void perform(ActionEvent event) throws VelnonexException {
        DrawElementValue oldValue = startEvent.getDrawElementValue();
        UndoableModuleSettingsEdit undoableEdit =new UndoableModuleSettingsEdit(drawSurface);
        // Has to come before setTriggerType; a later snapshot would hold the new trigger and undo
        // would change nothing.
        undoableEdit.keepOldDrawElementValues(new DrawElement[] {startEvent});

        BPMNStartEvent moduleObject = startEvent.getModuleSpecificDataObject();
        moduleObject.setTriggerType( newType );
        // The new trigger type is written into the value object fetched at the start of perform.
        moduleObject.saveSettingsTo(oldValue);

        undoableEdit.keepNewDrawElementValues(new DrawElement[] {startEvent});

        // Posted once both the old and the new snapshot exist, so the edit can move between them.
        ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableEdit);
        
        
        // Repaint and model update run only after the edit has been handed to the undo history.
        drawSurface.repaintDrawElement(startEvent);
        drawSurface.getModel().update(startEvent);
	}

}
