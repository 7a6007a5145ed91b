/*
 * A BPMN sequence-flow connection between two shapes. The constructor sets line type 1 and arrow
 * type 1 at both ends and creates a rule indicator for the flow. Flow settings are read through a
 * fresh BPMNSequenceFlow view of the line and written back into the draw element's value. The
 * tooltip shows the condition type.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.workflowtool.bpd.dialogs.SequenceFlowSettingsPane;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNSequenceFlow;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleWithSpecificDataElement;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;

public class SequenceFlow extends BaseBPDConnectionLine implements ConnectableAsTargetDrawElement, ModuleWithSpecificDataElement<BPMNSequenceFlow>, TooltipCaptionSupport {

    public SequenceFlow(DrawElement fromShape, DrawElement toShape) {
        super(fromShape, toShape);

        setLineType(1);
        setSourceArrowType(1);
        setTargetArrowType(1);

        // The indicator object is created with this flow but is not stored by this class.
        new BpmRuleIndicator(this);
    }

    @Override
    public String getWorkflowModuleIdentifier() {
        return "SequenceFlow";
    }

    @Override
    public String getTooltipCaption() {
        return getModuleSpecificDataObject().getConditionType().getTooltip();
    }

    @Override
    public Class[] getModuleSpecificPaneClasses() {
        return new Class[]{SequenceFlowSettingsPane.class};
    }

    @Override
    public BPMNSequenceFlow getModuleSpecificDataObject() {
        // A new wrapper is built on every call, so changes made to it are kept only after being
        // passed to setModuleSpecificDataObject.
        return new BPMNSequenceFlow(this);
    }

    @Override
    public void setModuleSpecificDataObject(BPMNSequenceFlow bpmnSequenceFlow) {
        bpmnSequenceFlow.saveSettingsTo(getDrawElementValue());
    }

    @Override
    public Object clone() {
        SequenceFlow clone = (SequenceFlow) super.clone();
        return clone;
    }
}
