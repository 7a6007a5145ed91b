/*
 * Chooses the picture drawn for workflow links in the constraints diagram. It counts the
 * workflow-link container and the link container of the parent's value in one counter, then lets
 * LinkTypes pick the painter from that count.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.links.LinkTypes;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinksCounter;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLinkRenderer;

public class ConstraintsDiagramLinkRenderer extends WorkflowLinkRenderer {

	@Override
	protected SvgPainter determineSvg(WorkflowLink workflowLink, DrawElementValue workflowLinkParentDrawElementValue) {
		if (workflowLinkParentDrawElementValue instanceof ConstraintsDiagramDrawElementValue) {
			ConstraintsDiagramDrawElementValue constraintsDiagramDrawElementValue = (ConstraintsDiagramDrawElementValue)workflowLinkParentDrawElementValue;
			// Both containers are added to one counter, so the painter reflects their combined
			// contents.
			WorkflowLinksCounter wflc = new WorkflowLinksCounter();
			wflc.incrementFor(constraintsDiagramDrawElementValue.getWorkflowLinkDataContainer());
			wflc.incrementFor(constraintsDiagramDrawElementValue.getLinkDataContainer());
			return LinkTypes.getSvgPainter(wflc);
		} else {
			// A parent value of any other type gets no painter.
			return null;
		}
	}

}
