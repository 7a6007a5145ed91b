/*
 * Draws the source-end marker of a sequence flow according to its condition type. An expression
 * condition gets a diamond, and a default condition gets a slash. Any other type draws nothing at
 * the source.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNSequenceFlow;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNSequenceFlowType;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.ArrowHead;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.DiamondArrowHead;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;

public class SequenceFlowRenderer extends BaseBPDConnectionLineRenderer {

    private DiamondArrowHead diamondArrowHead = new DiamondArrowHead();
    private SequenceFlowDefaultConditionArrowHead defaultConditionArrowHead = new SequenceFlowDefaultConditionArrowHead();
    
    @Override
    protected void drawSourceArrow(Graphics2D g, ArrowHead.Direction arrowDirection) {
        SequenceFlow sequenceFlow = (SequenceFlow) getDrawElement();
        BPMNSequenceFlow bpmnSequenceFlow = sequenceFlow.getModuleSpecificDataObject();

        if (bpmnSequenceFlow.isConditionType(BPMNSequenceFlowType.Expression)) {

            // The diamond is filled white first so the line beneath does not show through. It is
            // then outlined in the current line color.
            Shape arrow = diamondArrowHead.getArrow(arrowDirection);

            // The color is saved so the outline and any later drawing keep the line's own color
            // instead of the white fill.
            Color oldColor = g.getColor();

            g.setColor(Color.white);
            g.fill(arrow);

            g.setColor(oldColor);
            g.draw(arrow);
            
        } else if (bpmnSequenceFlow.isConditionType(BPMNSequenceFlowType.Default)) {

            Shape arrow = defaultConditionArrowHead.getArrow(arrowDirection);
            g.draw(arrow);
            
        }
    }

}
