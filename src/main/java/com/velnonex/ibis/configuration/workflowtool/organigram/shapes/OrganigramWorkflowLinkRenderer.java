/*
 * Chooses the icon painter for workflow links attached to organigram elements. It sums two link
 * containers of the parent element's value into one counter. LinkTypes then maps that combined
 * count to an SvgPainter.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram.shapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.links.LinkTypes;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinksCounter;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLinkRenderer;
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramDrawElementValue;

/**
 * WorkflowLinkRenderer for organigram elements,
 * counting both workflow links and links of the parent element
 */
public class OrganigramWorkflowLinkRenderer extends WorkflowLinkRenderer {

  @Override
  protected SvgPainter determineSvg(WorkflowLink workflowLink, DrawElementValue workflowLinkParentDrawElementValue) {
    if (workflowLinkParentDrawElementValue instanceof OrganigramDrawElementValue) {
      OrganigramDrawElementValue organigramDrawElementValue = (OrganigramDrawElementValue)workflowLinkParentDrawElementValue;
      WorkflowLinksCounter wflc = new WorkflowLinksCounter();
      // Both containers feed the same counter, so the painter reflects the combined links of
      // workflow and parent.
      wflc.incrementFor(organigramDrawElementValue.getWorkflowLinkDataContainer());
      wflc.incrementFor(organigramDrawElementValue.getLinkDataContainer());
      return LinkTypes.getSvgPainter(wflc);
    }
    return null;
  }
}
