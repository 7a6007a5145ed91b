/*
 * Picks the SVG painter for a workflow link on a process map from the links stored on the link's
 * parent element. The parent's workflow-link container and its other link container both feed one
 * WorkflowLinksCounter, and LinkTypes turns that counter into the painter.
 */
package com.velnonex.ibis.configuration.workflowtool.processmap.shapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.links.LinkTypes;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinksCounter;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLinkRenderer;
import com.velnonex.ibis.configuration.workflowtool.processmap.ProcessMapDrawElementValue;

public class ProcessMapWorkflowLinkRenderer extends WorkflowLinkRenderer {

   /*
    * Methods
    */
   @Override
   protected SvgPainter determineSvg(WorkflowLink workflowLink, DrawElementValue workflowLinkParentDrawElementValue) {
      // Stays null, and is returned as null, when the parent value is not a
      // ProcessMapDrawElementValue, including when it is null.
      SvgPainter linkPainter = null;

      if(workflowLinkParentDrawElementValue instanceof ProcessMapDrawElementValue) {
         ProcessMapDrawElementValue processMapDrawElementValue = (ProcessMapDrawElementValue)workflowLinkParentDrawElementValue;

         WorkflowLinksCounter wflc = new WorkflowLinksCounter();
         wflc.incrementFor(processMapDrawElementValue.getWorkflowLinkDataContainer());
         wflc.incrementFor(processMapDrawElementValue.getLinkDataContainer());
         linkPainter = LinkTypes.getSvgPainter(wflc);
      }

      return linkPainter;
   }
}
