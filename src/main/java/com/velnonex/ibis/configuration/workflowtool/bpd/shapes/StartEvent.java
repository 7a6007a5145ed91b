/*
 * A BPMN start event shape. It can be created at a point or from a style sheet, and it can act as
 * both a connection source and a connection target. It uses "StartEvent" as both its module and
 * style identifier. Its trigger type supplies the tooltip and drives StartEventRenderer's icon
 * choice. Settings go through StartEventSettingsPane and are stored in the draw element's value.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.workflowtool.bpd.dialogs.StartEventSettingsPane;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNStartEvent;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsSourceDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleWithSpecificDataElement;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;
import com.velnonex.ibis.utils.workflow.StyleSheet;

import java.awt.Point;

public class StartEvent extends BaseEvent implements ConnectableAsSourceDrawElement, ConnectableAsTargetDrawElement, ModuleWithSpecificDataElement<BPMNStartEvent>, TooltipCaptionSupport {
    

    public StartEvent(Point location) {
        super(location);
    }

    public StartEvent(StyleSheet style) {
        super(style);
    }

    @Override
    public String getWorkflowModuleIdentifier() {
        return "StartEvent";
    }

    @Override
    public String getStyleIdentifier() {
        return "StartEvent";
    }

    @Override
    public String getTooltipCaption() {
        return getModuleSpecificDataObject().getTriggerType().getTooltip();
    }

    @Override
    public Class[] getModuleSpecificPaneClasses() {
        return new Class[]{StartEventSettingsPane.class};
    }

    /**
     * Each call returns a new BPMNStartEvent view. Edits take effect only when passed to
     * setModuleSpecificDataObject, which saves them into the element's value.
     */
    @Override
    public BPMNStartEvent getModuleSpecificDataObject() {
        return new BPMNStartEvent(this);
    }

    @Override
    public void setModuleSpecificDataObject(BPMNStartEvent bpmnObject) {
        bpmnObject.saveSettingsTo(getDrawElementValue());
    }
}
