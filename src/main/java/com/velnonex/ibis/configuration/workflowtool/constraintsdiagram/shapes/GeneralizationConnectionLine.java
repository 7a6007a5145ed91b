/*
 * Connection line for generalization in the constraints diagram. It reports the identifier
 * "generalization" and takes its tooltip caption from the language string lookup.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;

public class GeneralizationConnectionLine extends ConstraintsDiagramConnectionLine implements TooltipCaptionSupport {

	public GeneralizationConnectionLine(DrawElement source, DrawElement target) {
		super(source, target);
	}

	@Override
	public String getWorkflowModuleIdentifier() {
		// This fixed string is the only workflow module identifier this class returns.
		return "generalization";
	}

	@Override
	public String getTooltipCaption() {
		return BasePanel.getLangString("DiagramGeneralizationToolTooltip");
	}

}
