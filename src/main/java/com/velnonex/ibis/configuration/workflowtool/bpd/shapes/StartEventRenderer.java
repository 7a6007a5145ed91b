/*
 * Paints start events with one SVG icon per trigger type. createSVGPainters registers ten painters
 * keyed by BPMNStartEventType. getEventType reads the current trigger type from the element's
 * data, and that type selects the painter. adjustStyle then recolors the icon's "outerCircle" with
 * the element's background and border colors and sets its dash pattern from the interrupting flag.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNStartEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNStartEventType;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;

import java.awt.Color;

public class StartEventRenderer extends BaseEventRenderer<BPMNStartEventType> {

    @Override
    protected void createSVGPainters() {
        createSVGPainter(BPMNStartEventType.None, "22x22/colored/legacy/start_none.svg");
        createSVGPainter(BPMNStartEventType.Message, "22x22/colored/legacy/start_message.svg");
        createSVGPainter(BPMNStartEventType.Timer, "22x22/colored/legacy/start_timer.svg");
        createSVGPainter(BPMNStartEventType.Error, "22x22/colored/legacy/start_error.svg");
        createSVGPainter(BPMNStartEventType.Escalation, "22x22/colored/legacy/start_escalation.svg");
        createSVGPainter(BPMNStartEventType.Compensation, "22x22/colored/legacy/start_compensation.svg");
        createSVGPainter(BPMNStartEventType.Conditional, "22x22/colored/legacy/start_conditional.svg");
        createSVGPainter(BPMNStartEventType.Signal, "22x22/colored/legacy/start_signal.svg");
        createSVGPainter(BPMNStartEventType.Multiple, "22x22/colored/legacy/start_multiple.svg");
        createSVGPainter(BPMNStartEventType.ParallelMultiple, "22x22/colored/legacy/start_parallelmultiple.svg");
    }

    @Override
    protected BPMNStartEventType getEventType() {
        StartEvent startEvent = (StartEvent) getDrawElement();
        BPMNStartEvent bpmnStartEvent = startEvent.getModuleSpecificDataObject();
        return bpmnStartEvent.getTriggerType();
    }

    @Override
    protected void adjustStyle(SvgPainter svgPainter, DrawElement drawElement) {

        StartEvent startEvent = (StartEvent) drawElement;

        // The background color is resolved against the draw surface and the element, while the
        // border color is taken directly.
        Color backgroundColor = startEvent.getChangeableBackgroundColor().getColor(getDrawSurface(), startEvent);
        svgPainter.setFillColor("outerCircle", backgroundColor);

        Color borderColor = startEvent.getChangeableBorderColor().getColor();
        svgPainter.setBorderColor("outerCircle", borderColor);

        BPMNStartEvent bpmnStartEvent = startEvent.getModuleSpecificDataObject();

        // An interrupting event gets a solid outer circle. A non-interrupting one gets the SVG
        // dash pattern "4,2", which alternates 4 units of stroke with 2 units of gap.
        if (bpmnStartEvent.isInterrupting()) {
            svgPainter.setValue("outerCircle", "stroke-dasharray", "none");
        } else {
            String dashArray = "4,2";
            svgPainter.setValue("outerCircle", "stroke-dasharray", dashArray);
        }
    }
}
