/*
 * Changes the type of one task shape on the drawing surface as an undoable edit. The stored value
 * is snapshotted, the task's model object gets the new type and is written back, and the value is
 * snapshotted again. The edit is then published under "WORKFLOW_UNDOREDO_ADD", and the shape is
 * repainted and the model updated.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNTask;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNTaskType;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Task;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableModuleSettingsEdit;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

public class ChangeTaskTypeAction extends AbstractToolsetAction {

    private DrawSurface drawSurface;
    private Task task;
    private BPMNTaskType newType;
    
    public ChangeTaskTypeAction(DrawSurface drawSurface, Task task, BPMNTaskType newType) {
        this.drawSurface = drawSurface;
        this.task = task;
        this.newType = newType;
        
        // Each instance carries one target type, which also supplies the menu label and icon.
        this.setName(newType.getDisplayName());
        this.setIcon(newType.getToolIcon());
    }

    @Override
    public void perform(ActionEvent e) throws VelnonexException {
        DrawElementValue drawElementValue = task.getDrawElementValue();
        
        UndoableModuleSettingsEdit edit = new UndoableModuleSettingsEdit(drawSurface);
        // The old snapshot must be taken before the type is changed, or undo would restore the new
        // type.
        edit.keepOldDrawElementValues(new DrawElement[]{task});
        
        BPMNTask bpmntask = task.getModuleSpecificDataObject();
        bpmntask.setTaskType(newType);
        // Writes the updated settings into the value fetched at the start of perform.
        bpmntask.saveSettingsTo(drawElementValue);
        
        edit.keepNewDrawElementValues(new DrawElement[]{task});
        // The edit goes to observers synchronously by message name; this class never touches an
        // undo stack itself.
        ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", edit);
        
        drawSurface.repaintDrawElement(task);
        drawSurface.getModel().update(task);
    }

}
