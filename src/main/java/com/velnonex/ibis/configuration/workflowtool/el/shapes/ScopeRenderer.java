/*
 * Paints a Scope as a filled rectangle in its changeable background colour, with a darker band
 * along the bottom edge and a border drawn in the scope's border colour and line style. When the
 * draw surface reports the element as non-protected inside a protected workflow, three translucent
 * green rectangles are first drawn just outside the box. All drawing is relative to the expansion
 * offset, which is removed again at the end.
 */
package com.velnonex.ibis.configuration.workflowtool.el.shapes;

import com.velnonex.ibis.configuration.utils.GfxUtil;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

public class ScopeRenderer extends ELDrawElementRenderer {
	public static final int BORDER_THICKNESS = 24;

	@Override
	public void paintDrawElement(Graphics2D g) {
		boolean isNonProtectedElementInProtectedWorkflow = ((DrawPanelTechnicalWorkflowBase) getDrawSurface())
				.isNonProtectedElementInProtectedWorkflow(getDrawElement());

		// normal content
		int origin = getExpansion();
		g.translate(origin, origin);

		Scope scope = (Scope) getDrawElement();

		int width = (int) scope.getWidth();
		int height = (int) scope.getHeight();
		Color backgroundColor = scope.getChangeableBackgroundColor().getColor(getDrawSurface(), scope);
		Color specialBackgroundColor = GfxUtil.changeBrightness(backgroundColor, -20);

		if (isNonProtectedElementInProtectedWorkflow) {
			// thick border
			g.setColor(GfxUtil.changeAlpha(Color.green.darker(), 30));
			g.drawRect(-2, -2, width + 4, height + 4);
			g.drawRect(-3, -3, width + 6, height + 6);
			g.drawRect(-4, -4, width + 8, height + 8);
		}

		g.setColor(backgroundColor);
		g.fillRect(0, 0, width, height);

		// darker area along the bottom edge
		g.setColor(specialBackgroundColor);
		// The band covers the last BORDER_THICKNESS rows: for a scope 100 high it spans y 76 to
		// 99.
		g.fillRect(0, height - BORDER_THICKNESS, width, BORDER_THICKNESS);

		// Line type 1 draws with the current stroke. Any other type swaps in its own stroke for
		// the border and then restores the old one, so later painting is not affected.
		if (scope.getChangeableBorderType().isLineType(1)) {
			g.setColor(getBorderColor(scope));
			g.drawRect(0, 0, width, height);
		} else {
			Stroke oldStroke = g.getStroke();
			g.setStroke(scope.getChangeableBorderType().getStroke());

			g.setColor(getBorderColor(scope));
			g.drawRect(0, 0, width, height);

			g.setStroke(oldStroke);
		}
		g.translate(-origin, -origin);
	}
}
