package com.velnonex.ibis.configuration.workflowtool.el.shapes;

import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawElementRenderer;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Renders a connection point (diamond figure that is placed on the border of an EL component)
 */
public class ELChildRenderer extends DefaultDrawElementRenderer {

    public enum Form { DIAMOND, CIRCLE }

    /**
     * Does the actual painting. form picks a diamond or a circle, and svgPath is passed through.
     */
    private final ScopeConnectionPointRenderer renderer;

    public ELChildRenderer(Form form, String svgPath) {
        super(true);
        renderer = new ScopeConnectionPointRenderer(this, svgPath, form);
    }

	@Override
	public void paintDrawElement(Graphics2D g) {
		// The colour comes from the parent's border colour, so the point matches its shape's
		// border unless selected. A null parent is not handled.
		ELChild child = (ELChild) getDrawElement();
		ELDrawElement parent = child.getParent();
        // rendering hint 1: element is selected
        Color paintColor = (getRenderingHint() == 1) ?
                Colors.workflowSelectionColor :
                parent.getChangeableBorderColor().getColor();

        renderer.paint(g, paintColor);
	}
}
