/*
 * Decides the label text for constraints-diagram connection lines. When the draw surface has an
 * XSD mapping, the text is the element value's name in the default language; otherwise the
 * inherited labelling is used.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes;

import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabelRenderer;

public class ConstraintsDiagramConnectionLineLabelRenderer extends ConnectionLineLabelRenderer {

	@Override
	protected String getLabel(DrawElement drawElement) {
		if (((ConstraintsDiagramDrawSurface)getDrawSurface()).hasXsdMapping()) {
			DrawElementValue drawElementValue = drawElement.getDrawElementValue();
			// A line without a value gets a null label instead of failing.
			return drawElementValue == null ? null : drawElementValue.getName().getDefaultLanguageText();
		}

		return super.getLabel(drawElement);
	}
	
}
