/*
 * Picks the SVG icon for a workflow link on a BPD element. It counts the link data in three of the
 * parent value's containers and asks LinkTypes for the painter that matches the count. Parent
 * values of any other type get no icon.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.links.LinkTypes;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinksCounter;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLinkRenderer;

public class BPDWorkflowLinkRenderer extends WorkflowLinkRenderer {
	
	@Override
	protected SvgPainter determineSvg(WorkflowLink workflowLink, DrawElementValue workflowLinkParentDrawElementValue) {
		if(workflowLinkParentDrawElementValue instanceof BPDDrawElementValue){
			BPDDrawElementValue value = (BPDDrawElementValue)workflowLinkParentDrawElementValue;
			// A new counter is created on every call, so counts never carry over between paints.
			// The workflow, pool and plain link containers all add to the same total.
			WorkflowLinksCounter wflc = new WorkflowLinksCounter();
			wflc.incrementFor(value.getWorkflowLinkDataContainer());
			wflc.incrementFor(value.getPoolLinkData());
			wflc.incrementFor(value.getLinkDataContainer());
			return LinkTypes.getSvgPainter(wflc);
		}
		return null;
	}
}
