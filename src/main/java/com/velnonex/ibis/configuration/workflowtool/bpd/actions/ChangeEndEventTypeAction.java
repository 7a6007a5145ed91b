/*
 * Changes an end event's result type as one undoable edit. perform keeps the event's value, sets
 * the result type on the module data object and saves the settings into the value read at the
 * start. It then keeps the value again and posts the before and after pair to the undo history.
 * The event is then redrawn and updated in the model.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNEndEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNEndEventType;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.EndEvent;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableModuleSettingsEdit;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

/**
 * Action to change the type of an EndEvent. e.g. from a typical EndEvent to an ErrorEvent 
 */
public class ChangeEndEventTypeAction extends AbstractToolsetAction {
	private DrawSurface drawSurface;
	private EndEvent endEvent;
	private BPMNEndEventType newType;
	
	/**
	 * Creates the action
	 */
	public ChangeEndEventTypeAction (DrawSurface drawSurface, EndEvent endEvent, BPMNEndEventType newType) {
		this.drawSurface = drawSurface;
		this.endEvent = endEvent;
		this.newType= newType;
		// The label and icon are those of the target type, so the action names the type it will
		// set.
		setName(newType.getDisplayName());
		setIcon(newType.getToolIcon());
	}

	/**
	 * Changes the type of the end event
	 */
	@Override
	public void perform(ActionEvent event) throws VelnonexException {
		DrawElementValue oldValue = endEvent.getDrawElementValue();
        UndoableModuleSettingsEdit undoableEdit =new UndoableModuleSettingsEdit(drawSurface);
        // Must come before setResultType; a snapshot taken afterwards would already contain the
        // new type.
        undoableEdit.keepOldDrawElementValues(new DrawElement[] {endEvent});

        BPMNEndEvent moduleObject = endEvent.getModuleSpecificDataObject();
        moduleObject.setResultType( newType );
        // The settings are written into the value object fetched at the start of perform, not into
        // a new one.
        moduleObject.saveSettingsTo(oldValue);

        undoableEdit.keepNewDrawElementValues(new DrawElement[] {endEvent});

        // Both snapshots are in place before the edit is posted, so undo and redo can swap between
        // them.
        ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableEdit);
        
        
        // The element is repainted first and the model is updated after the undo entry exists.
        drawSurface.repaintDrawElement(endEvent);
        drawSurface.getModel().update(endEvent);

	}

}
