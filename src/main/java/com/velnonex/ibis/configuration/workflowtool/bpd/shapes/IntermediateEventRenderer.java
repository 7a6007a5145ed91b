/*
 * Renders an intermediate event by picking an SVG icon keyed by the event's current trigger type
 * and then recoloring it from the shape's style and BPMN settings. createSVGPainters registers the
 * icons with the base renderer, getEventType supplies the key when drawing, and adjustStyle sets
 * the fill, the border and the dash pattern of the inner and outer circles. Both getEventType and
 * adjustStyle cast the element to IntermediateEvent, so the renderer works only for that shape.
 * Because the trigger type is read fresh each time, changing an event's settings changes its icon
 * on the next paint.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNIntermediateEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNIntermediateEventType;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;

import java.awt.Color;

public class IntermediateEventRenderer extends BaseEventRenderer<BPMNIntermediateEventType> {

  /**
   * Registers one icon for each of eighteen trigger types; a trigger type that needs an icon must
   * have its own line here.
   */
  @Override
  protected void createSVGPainters() {
    createSVGPainter(BPMNIntermediateEventType.None, "22x22/colored/legacy/intermediate_none.svg");
    createSVGPainter(BPMNIntermediateEventType.Message, "22x22/colored/legacy/intermediate_message.svg");
    createSVGPainter(BPMNIntermediateEventType.MessageThrowing, "22x22/colored/legacy/intermediate_message_throwing.svg");
    createSVGPainter(BPMNIntermediateEventType.Timer, "22x22/colored/legacy/intermediate_timer.svg");
    createSVGPainter(BPMNIntermediateEventType.Error, "22x22/colored/legacy/intermediate_error.svg");
    createSVGPainter(BPMNIntermediateEventType.Escalation, "22x22/colored/legacy/intermediate_escalation.svg");
    createSVGPainter(BPMNIntermediateEventType.EscalationThrowing, "22x22/colored/legacy/intermediate_escalation_throwing.svg");
    createSVGPainter(BPMNIntermediateEventType.Cancel, "22x22/colored/legacy/intermediate_cancel.svg");
    createSVGPainter(BPMNIntermediateEventType.Compensation, "22x22/colored/legacy/intermediate_compensation.svg");
    createSVGPainter(BPMNIntermediateEventType.CompensationThrowing, "22x22/colored/legacy/intermediate_compensation_throwing.svg");
    createSVGPainter(BPMNIntermediateEventType.Conditional, "22x22/colored/legacy/intermediate_conditional.svg");
    createSVGPainter(BPMNIntermediateEventType.Link, "22x22/colored/legacy/intermediate_link.svg");
    createSVGPainter(BPMNIntermediateEventType.LinkThrowing, "22x22/colored/legacy/intermediate_link_throwing.svg");
    createSVGPainter(BPMNIntermediateEventType.Signal, "22x22/colored/legacy/intermediate_signal.svg");
    createSVGPainter(BPMNIntermediateEventType.SignalThrowing, "22x22/colored/legacy/intermediate_signal_throwing.svg");
    createSVGPainter(BPMNIntermediateEventType.Multiple, "22x22/colored/legacy/intermediate_multiple.svg");
    createSVGPainter(BPMNIntermediateEventType.MultipleThrowing, "22x22/colored/legacy/intermediate_multiple_throwing.svg");
    createSVGPainter(BPMNIntermediateEventType.ParallelMultiple, "22x22/colored/legacy/intermediate_parallelmultiple.svg");
  }

  @Override
  protected BPMNIntermediateEventType getEventType() {
    // The cast throws ClassCastException if the renderer is attached to any other shape.
    IntermediateEvent intermediateEvent = (IntermediateEvent)getDrawElement();
    BPMNIntermediateEvent bpmnStartEvent = intermediateEvent.getModuleSpecificDataObject();
    return bpmnStartEvent.getTriggerType();
  }

  @Override
  protected void adjustStyle(SvgPainter svgPainter, DrawElement drawElement) {
    IntermediateEvent intermediateEvent = (IntermediateEvent)drawElement;
    // The background color is resolved against the draw surface and the element, while the border
    // color takes no context; each color is applied to both circles so that they match.
    Color backgroundColor = intermediateEvent.getChangeableBackgroundColor().getColor(getDrawSurface(), intermediateEvent);
    svgPainter.setFillColor("innerCircle", backgroundColor);
    svgPainter.setFillColor("outerCircle", backgroundColor);
    Color borderColor = intermediateEvent.getChangeableBorderColor().getColor();
    svgPainter.setBorderColor("innerCircle", borderColor);
    svgPainter.setBorderColor("outerCircle", borderColor);

    BPMNIntermediateEvent bpmnStartEvent = intermediateEvent.getModuleSpecificDataObject();
    // A cancelling event gets solid circles; a non-cancelling one gets dashes of 4 units with gaps
    // of 2. Both branches set the property, so whatever dash state the painter held from an
    // earlier paint is replaced.
    if (bpmnStartEvent.isCancelActivity()) {
      // Explicitly remove CSS value.
      svgPainter.setValue("innerCircle", "stroke-dasharray", "none");
      svgPainter.setValue("outerCircle", "stroke-dasharray", "none");
    }
    else {
      svgPainter.setValue("innerCircle", "stroke-dasharray", "4,2");
      svgPainter.setValue("outerCircle", "stroke-dasharray", "4,2");
    }
  }
}
