/*
 * Paints a transaction scope as a filled rectangle with a darker band 24 pixels high along its
 * bottom edge, then outlines it in a color picked by the rendering hint.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.shapes;

import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.GfxUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawElementRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

public class TransactionScopeRenderer extends DefaultDrawElementRenderer {

	/**
	 * Height of the darker bottom band; for a scope 100 high, the band covers y 76 to 100.
	 */
	public static final int BORDER_THICKNESS = 24;

	public TransactionScopeRenderer(){
		super(true);
	}

	@Override
	public void paintDrawElement(Graphics2D g) {
		// The origin is shifted by the expansion margin and shifted back at the end, so painting
		// done after this method is not offset.
		int origin = getExpansion();
		g.translate(origin, origin);
		TransactionScope s = (TransactionScope) getDrawElement();
		int width = (int)s.getWidth();
		int height = (int)s.getHeight();
		Color backgroundColor = s.getChangeableBackgroundColor().getColor(getDrawSurface(), s);
		// The band uses the background color with its brightness lowered by 20.
		Color specialBackgroundColor = GfxUtil.changeBrightness(backgroundColor, -20);
		g.setColor(backgroundColor);
		g.fillRect(0, 0, width, height);
		g.setColor(specialBackgroundColor);
		g.fillRect(0, height - BORDER_THICKNESS, width, BORDER_THICKNESS);
		if (s.getChangeableBorderType().isLineType(1)){
			g.setColor(getBorderColor(s));
			g.drawRect(0, 0, width, height);
		} else {
			// The previous stroke is restored after the styled outline so it does not carry over
			// into later painting.
			Stroke oldStroke = g.getStroke();
			g.setStroke(s.getChangeableBorderType().getStroke());
			g.setColor(getBorderColor(s));
			g.drawRect(0, 0, width, height);
			g.setStroke(oldStroke);
		}
		g.translate(-origin, -origin);
	}

	/**
	 * Hint 1 gives the selection color, hint 2 the hover color, and any other value the scope's
	 * own border color.
	 */
	protected Color getBorderColor(TransactionScope m) {
		if (getRenderingHint() == 1){
			return Colors.workflowSelectionColor;
		} else if (getRenderingHint() == 2){
			return Colors.workflowHoverColor;
		} else {
			return m.getChangeableBorderColor().getColor();
		}
	}

}
