/*
 * Changes a sequence flow's condition type as one undoable edit. The constructor labels the action
 * with the chosen type's display name and icon. perform keeps the flow's value, sets the condition
 * type on the module data object, saves the settings into the value read at the start and keeps
 * the value again. It then hands the edit to the undo history and redraws the flow and updates it
 * in the model.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNSequenceFlow;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNSequenceFlowType;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SequenceFlow;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableModuleSettingsEdit;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

public class ChangeSequenceFlowTypeAction extends AbstractToolsetAction {

    private DrawSurface drawSurface;
    private SequenceFlow sequenceFlow;
    private BPMNSequenceFlowType newType;

   public ChangeSequenceFlowTypeAction ( DrawSurface drawSurface, SequenceFlow sequenceFlow,  BPMNSequenceFlowType newType){
       this.drawSurface = drawSurface;
       this.sequenceFlow = sequenceFlow;
       this.newType = newType;
       setName(newType.getDisplayName());
       // Label and icon show the condition type this action applies.
       setIcon(newType.getToolIcon());
   }

    @Override
    public void perform(ActionEvent event) throws VelnonexException {
        DrawElementValue oldValue = sequenceFlow.getDrawElementValue();
        UndoableModuleSettingsEdit undoableEdit =new UndoableModuleSettingsEdit(drawSurface);
        // Must precede setConditionType so the edit records the type in force before the change.
        undoableEdit.keepOldDrawElementValues(new DrawElement[] {sequenceFlow});

        BPMNSequenceFlow moduleObject = sequenceFlow.getModuleSpecificDataObject();
        moduleObject.setConditionType( newType );
        // The condition type is written into the value fetched at the start of perform, which the
        // next snapshot reads.
        moduleObject.saveSettingsTo(oldValue);

        undoableEdit.keepNewDrawElementValues(new DrawElement[] {sequenceFlow});

        // Both snapshots are in place before posting, so undo and redo swap between them.
        ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableEdit);
        
        
        drawSurface.repaintDrawElement(sequenceFlow);
        // The model is updated after the repaint, once the new type is already in the stored
        // value.
        drawSurface.getModel().update(sequenceFlow);
    }

}
