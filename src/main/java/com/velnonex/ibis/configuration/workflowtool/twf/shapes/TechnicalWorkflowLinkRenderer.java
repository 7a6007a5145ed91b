/*
 * Chooses the icon for a workflow link attached to a technical workflow module. It counts the
 * links in the module value's link data container with a fresh WorkflowLinksCounter and lets
 * LinkTypes pick the painter from that count; for any other kind of parent value it returns null.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.shapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.links.LinkTypes;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinksCounter;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLinkRenderer;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;

/**
 * A {@link WorkflowLinkRenderer} for technical workflow modules.
 *
 */
public class TechnicalWorkflowLinkRenderer
                                          extends
                                          WorkflowLinkRenderer {

  @Override
  protected SvgPainter determineSvg(WorkflowLink workflowLink, DrawElementValue workflowLinkParentDrawElementValue) {

    if(workflowLinkParentDrawElementValue instanceof TechnicalWorkflowDrawElementValue) {
      TechnicalWorkflowDrawElementValue twfDrawElementValue = (TechnicalWorkflowDrawElementValue) workflowLinkParentDrawElementValue;
      // A new counter is created on each call, so counts never carry over between renders.
      WorkflowLinksCounter wflc = new WorkflowLinksCounter();
      wflc.incrementFor(twfDrawElementValue.getLinkDataContainer());

      return LinkTypes.getSvgPainter(wflc);
    }
    return null;
  }

}
