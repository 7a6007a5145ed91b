/*
 * Draws a scope handler icon by choosing one of three SVG painters from the handler's type. The
 * actual painting, the expansion offset and the selection frame are handed to
 * ScopeHandlerRenderer. The painters are static, so they are created once when the class loads and
 * shared by every instance.
 */
package com.velnonex.ibis.configuration.workflowtool.el.shapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.ui.SvgUtil;

import java.awt.Graphics2D;

public class ScopeHandlerChildRenderer extends DefaultDrawElementRenderer {
	private static final SvgPainter FAULT_HANDLER_PAINTER = SvgUtil.createSvgPainterWithWarning("20x20/colored/modeling-area_error_20.svg");
	private static final SvgPainter COMPENSATION_HANDLER_PAINTER = SvgUtil.createSvgPainterWithWarning("20x20/colored/modeling-area_compensate_20.svg");
	private static final SvgPainter ON_ALARM_HANDLER_PAINTER = SvgUtil.createSvgPainterWithWarning("20x20/colored/modeling-area_alarm_20.svg");

	public ScopeHandlerChildRenderer() {
		super(true);
	}

	@Override
	public void paintDrawElement(Graphics2D g) {
		ScopeHandlerChild scopeHandlerChild = (ScopeHandlerChild) getDrawElement();
		// A new helper is made on each paint; it keeps no state of its own and reads the element,
		// the hint and the expansion back from this renderer.
		ScopeHandlerRenderer renderer = new ScopeHandlerRenderer();

		if (scopeHandlerChild.isType(ScopeHandlerChild.Type.FAULT_HANDLER)) {
			renderer.paint(g, this, FAULT_HANDLER_PAINTER);
		} else if (scopeHandlerChild.isType(ScopeHandlerChild.Type.COMPENSATION_HANDLER)) {
			renderer.paint(g, this, COMPENSATION_HANDLER_PAINTER);
		} else if (scopeHandlerChild.isType(ScopeHandlerChild.Type.ONALARM_HANDLER)) {
			renderer.paint(g, this, ON_ALARM_HANDLER_PAINTER);
		}
	}
}
