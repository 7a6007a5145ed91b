/*
 * Creates a connection line between a source and a target element, choosing the line kind from a
 * string identifier. Sequence-flow and association identifiers get a shape plus a
 * BPDDrawElementValue. That value is filled from a model object whose condition type or direction
 * matches the exact identifier. Message flows and conversation links get only the shape with a
 * null value, and an identifier matching no branch adds nothing. The same identifier also serves
 * as the language key for the action's display name.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDDragAndDropButtonIdentifier;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNAssociation;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNAssociationDirection;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNSequenceFlow;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNSequenceFlowType;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Association;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.BaseBPDConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.ConversationLink;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.MessageFlow;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SequenceFlow;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.event.ActionEvent;

public class ConnectBPDElementsAction extends AbstractToolsetAction {

    private DrawSurface drawSurface;
    private DrawElement sourceDrawElement;
    private DrawElement targetDrawElement;
    private String identifier;

    public ConnectBPDElementsAction(final String identifier,
        DrawSurface drawSurface, DrawElement sourceDrawElement,
        DrawElement targetDrawElement) {
        this.identifier = identifier;
        this.drawSurface = drawSurface;
        this.sourceDrawElement = sourceDrawElement;
        this.targetDrawElement = targetDrawElement;

        // The identifier is used twice: as a language key for the label here and as the dispatch
        // key in perform.
        this.setName(BasePanel.getLangString(identifier));
    }

    @Override
    public void perform(ActionEvent e) throws VelnonexException {
        // Any missing surface or endpoint makes the action a silent no-op instead of an error.
        if ((drawSurface == null) || (sourceDrawElement == null) ||
                (targetDrawElement == null)) {
            return;
        }

        // Create connection line instance
        BaseBPDConnectionLine connectionLine = null;
        DrawElementValue connectionLineValue = null;
        // Group membership picks the shape class, then the exact string picks the subtype; a group
        // member matching none of the three names keeps whatever condition type BPMNSequenceFlow
        // starts with.
        if (StringUtil.isOneOf(identifier,
                    BPDDragAndDropButtonIdentifier.BPD_SEQUENCEFLOW_IDENTIFIERS)) {
            connectionLine = new SequenceFlow(sourceDrawElement,
                    targetDrawElement);

            connectionLineValue = new BPDDrawElementValue();
            BPMNSequenceFlow sequenceFlow = new BPMNSequenceFlow();
            // For example "BPD_Conditional_Sequence_Flow" yields a SequenceFlow shape whose value
            // records the Expression condition type.
            if ("BPD_Normal_Sequence_Flow".equals(identifier)) {
                sequenceFlow.setConditionType(BPMNSequenceFlowType.None);
            } else if ("BPD_Conditional_Sequence_Flow".equals(identifier)) {
                sequenceFlow.setConditionType(BPMNSequenceFlowType.Expression);
            } else if ("BPD_Default_Sequence_Flow".equals(identifier)) {
                sequenceFlow.setConditionType(BPMNSequenceFlowType.Default);
            }

            // Serializes the chosen condition type into the value that is attached to the line at
            // the end.
            sequenceFlow.saveSettingsTo(connectionLineValue);

        } else if (StringUtil.isOneOf(identifier,
                BPDDragAndDropButtonIdentifier.BPD_ASSOCIATION_IDENTIFIERS)) {
            connectionLine = new Association(sourceDrawElement,
                targetDrawElement);

            connectionLineValue = new BPDDrawElementValue();
            BPMNAssociation association = new BPMNAssociation();
            // Maps "BPD_Association" to None, "BPD_Directed_Association" to One and
            // "BPD_Bidirectional_Association" to Both; other group members keep the model's
            // initial direction.
            if ("BPD_Association".equals(identifier)) {
                association.setDirection(BPMNAssociationDirection.None);
            } else if ("BPD_Directed_Association".equals(identifier)) {
                association.setDirection(BPMNAssociationDirection.One);
            } else if ("BPD_Bidirectional_Association".equals(identifier)) {
                association.setDirection(BPMNAssociationDirection.Both);
            }

            association.saveSettingsTo(connectionLineValue);

        } else if ("BPD_Message_Flow".equals(identifier)) {
            connectionLine = new MessageFlow(sourceDrawElement,
                    targetDrawElement);
        } else if ("BPD_ConversationLink".equals(identifier)) {
            connectionLine = new ConversationLink(sourceDrawElement,
                    targetDrawElement);
        }

        // An identifier outside every branch leaves connectionLine null, so nothing is added to
        // the surface.
        if (connectionLine != null) {
            connectionLine.setDrawElementValue(connectionLineValue);

            // The line is added directly; unlike the task-type change, no undo edit is built in
            // this method.
            drawSurface.addDrawElement(connectionLine, null, true);
        }
    }
}
