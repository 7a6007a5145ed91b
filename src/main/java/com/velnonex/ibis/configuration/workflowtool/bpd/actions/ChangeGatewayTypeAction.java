/*
 * Changes a gateway's type as one undoable edit and clears simulation probabilities on its
 * connections when the new type no longer allows them. perform asks SetSimProbabilityAction
 * whether the gateway allows probabilities before and after setting the type. Only when that
 * answer turns from true to false are the connections' values kept, cleared and kept again. That
 * happens inside the same edit that holds the gateway's own before and after values. The finished
 * edit is posted to the undo history, then the connections and gateway are redrawn.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.gateways.BPMNGateway;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.gateways.BPMNGatewayType;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Gateway;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableModuleSettingsEdit;
import com.velnonex.ibis.configuration.workflowtool.pnsimulation.actions.SetSimProbabilityAction;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

/**
 * Sets the type of a gateway
 */
public class ChangeGatewayTypeAction extends AbstractToolsetAction {

    private DrawSurface drawSurface;
    private Gateway gateway;
    private BPMNGatewayType newType;

    public ChangeGatewayTypeAction(DrawSurface drawSurface, Gateway gateway,
            BPMNGatewayType newType) {
        this.drawSurface = drawSurface;
        this.gateway = gateway;
        this.newType = newType;
        setName(newType.getDisplayName());
        setIcon(newType.getToolIcon());
    }

    @Override
    public void perform(ActionEvent event) throws VelnonexException {
        DrawElementValue oldValue = gateway.getDrawElementValue();
        UndoableModuleSettingsEdit undoableEdit =new UndoableModuleSettingsEdit(drawSurface);
        // Snapshot of the gateway before its type changes; taking it later would record the new
        // type as the old one.
        undoableEdit.keepOldDrawElementValue(gateway);

        //check if the type was able to be assigned simulation probabilities to associated sequence flows
        //and if so, store them
        boolean wasTypeWithSimProbability = SetSimProbabilityAction.isDrawElementWithPossibleProbability(drawSurface, gateway);
        // Stays null unless the old type allowed probabilities, since the list is only fetched in
        // that case.
        ArrayList<ConnectionDrawElement> oldConnectionsWithSimProbability = null;
        if (wasTypeWithSimProbability)
            oldConnectionsWithSimProbability = SetSimProbabilityAction.getConnectionLinesWithSimProbability(drawSurface, gateway);
        
        BPMNGateway moduleObject = gateway.getModuleSpecificDataObject();
        moduleObject.setGatewayType( newType );
        // The new type is saved into the value object read at the start of perform.
        moduleObject.saveSettingsTo(oldValue);

        //check if the new type still allows simulation probabilities
        boolean isTypeWithSimProbability = SetSimProbabilityAction.isDrawElementWithPossibleProbability(drawSurface, gateway);
        // Cases: allowed before and not after clears probabilities; allowed before and after
        // leaves them as they are; not allowed before touches no connection because none were
        // collected.
        if (wasTypeWithSimProbability && !isTypeWithSimProbability){ //simulation probabilities have to be removed
        	// Connection values are kept before removeProbability runs, so undoing the edit brings
        	// the probabilities back.
        	undoableEdit.keepOldDrawElementValues(oldConnectionsWithSimProbability);
        	
        	//reset simulation probability now
        	for (ConnectionDrawElement connection : oldConnectionsWithSimProbability)
        		SetSimProbabilityAction.removeProbability(connection);
        	
        	//store new values of the connections
        	undoableEdit.keepNewDrawElementValues(oldConnectionsWithSimProbability); 
        }

        // Taken last, after every change to the gateway, so redo restores the new type.
        undoableEdit.keepNewDrawElementValue(gateway);

        ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableEdit);
                
        // Marks the connections whose probabilities were cleared for redraw, before the gateway
        // itself is repainted.
        drawSurface.damageDrawElements(oldConnectionsWithSimProbability);
        drawSurface.repaintDrawElement(gateway);
        drawSurface.getModel().update(gateway);
    }

}
