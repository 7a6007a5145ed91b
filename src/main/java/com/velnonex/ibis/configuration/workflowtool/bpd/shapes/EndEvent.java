/*
 * Represents a BPMN end event on the diagram, built on BaseEvent for its shape and construction.
 * It reports StopEvent as both its module and style identifier. Its tooltip is derived from the
 * result type in its module data. Module data is read by wrapping the element in a new
 * BPMNEndEvent and written back into the draw element value. Unlike the data shapes, it declares
 * no settings pane classes.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNEndEvent;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsSourceDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleWithSpecificDataElement;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;
import com.velnonex.ibis.utils.workflow.StyleSheet;

import java.awt.Point;

public class EndEvent extends BaseEvent implements ConnectableAsSourceDrawElement, ConnectableAsTargetDrawElement, ModuleWithSpecificDataElement<BPMNEndEvent>, TooltipCaptionSupport {

    /**
     * Initializes a new event with properties from a stylesheet
     *
     * @param sheet StyleSheet to initialize properties from.
     */
    public EndEvent(StyleSheet sheet) {
        super(sheet);
    }

    /**
     * Creates a new end event at the given position
     *
     * @param position location to create this element at
     */
    public EndEvent(Point position) {
        super(position);
    }

    @Override
    public String getWorkflowModuleIdentifier() {
        // The module identifier is StopEvent, not the class name, and it is the same string as the
        // style identifier.
        return "StopEvent";
    }

    @Override
    public String getStyleIdentifier() {
        return "StopEvent";
    }

    @Override
    public String getTooltipCaption() {
        // Builds a new BPMNEndEvent on each call and shows the tooltip of its result type, so the
        // caption follows the currently saved settings.
        return getModuleSpecificDataObject().getResultType().getTooltip();
    }
    
    @Override
    public Class<?>[] getModuleSpecificPaneClasses() {
        // Returns null rather than an empty array, so callers of this method must handle null for
        // end events.
        return null;
    }

    @Override
    public BPMNEndEvent getModuleSpecificDataObject() {
        // Each call wraps this element in a fresh BPMNEndEvent that reads from the draw element
        // value.
        return new BPMNEndEvent(this);
    }

    @Override
    public void setModuleSpecificDataObject(BPMNEndEvent moduleSpecificDataObject) {
        // The wrapper's settings are saved into the draw element value, the place the next wrapper
        // reads from.
        moduleSpecificDataObject.saveSettingsTo(getDrawElementValue());
    }

}
