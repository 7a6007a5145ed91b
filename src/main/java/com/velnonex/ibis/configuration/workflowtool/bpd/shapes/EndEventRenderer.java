/*
 * Renders BPMN end events by keeping one SVG icon painter per end-event result type and tinting
 * the icon's outer circle with the element's own colors. getEventType reads the result type from
 * the data object the element returns, which is the key that selects the painter, and adjustStyle
 * writes the fill and border into the chosen painter.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNEndEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNEndEventType;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;

import java.awt.Color;

public class EndEventRenderer extends BaseEventRenderer<BPMNEndEventType> {
		
	//create all necessary SVGPainters
	@Override
	protected void createSVGPainters() {
		// Each of the nine result types is registered with its own icon file, keyed by its enum
		// constant.
		createSVGPainter( BPMNEndEventType.None , "22x22/colored/legacy/end_none.svg" );
		createSVGPainter( BPMNEndEventType.Message , "22x22/colored/legacy/end_message.svg" );
		createSVGPainter( BPMNEndEventType.Error , "22x22/colored/legacy/end_error.svg" );
		createSVGPainter( BPMNEndEventType.Escalation , "22x22/colored/legacy/end_escalation.svg" );
		createSVGPainter( BPMNEndEventType.Cancel , "22x22/colored/legacy/end_cancel.svg" );
		createSVGPainter( BPMNEndEventType.Compensation , "22x22/colored/legacy/end_compensation.svg" );
		createSVGPainter( BPMNEndEventType.Signal , "22x22/colored/legacy/end_signal.svg" );
		createSVGPainter( BPMNEndEventType.Multiple , "22x22/colored/legacy/end_multiple.svg" );
		createSVGPainter( BPMNEndEventType.Terminate , "22x22/colored/legacy/end_terminate.svg" );
	}
		
	@Override
	protected BPMNEndEventType getEventType() {
		// The cast assumes this renderer is only attached to EndEvent elements; any other draw
		// element throws ClassCastException here.
		EndEvent endEvent = (EndEvent) getDrawElement();
		BPMNEndEvent bpmnEndEvent = endEvent.getModuleSpecificDataObject();
		return bpmnEndEvent.getResultType();
	}

	@Override
	protected void adjustStyle(SvgPainter svgPainter , DrawElement drawElement) {
		EndEvent endEvent = (EndEvent) drawElement;
		//apply fill and border color of the outer circle
		Color backgroundColor = endEvent.getChangeableBackgroundColor().getColor( getDrawSurface() , endEvent );
		// "outerCircle" names a part inside the loaded SVG, so every end-event icon file needs a
		// part with that name for the colors to take effect.
		svgPainter.setFillColor( "outerCircle" , backgroundColor );
		Color borderColor = endEvent.getChangeableBorderColor().getColor();
		svgPainter.setBorderColor( "outerCircle" , borderColor );
	}
}
