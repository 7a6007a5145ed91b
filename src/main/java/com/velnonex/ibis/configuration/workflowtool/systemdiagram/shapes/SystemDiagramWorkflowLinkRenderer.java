/*
 * Chooses the icon for a workflow link from the link data held by its parent's system diagram
 * value, counting both its workflow link container and its general link container. With partner
 * management configured and referencing TWFs, the resulting link type is remapped before the
 * painter is looked up; otherwise the counter picks the painter. Parents with any other kind of
 * value get no icon.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.links.LinkTypes;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinksCounter;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLinkRenderer;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model.PartnerManagementSettings;

public class SystemDiagramWorkflowLinkRenderer extends WorkflowLinkRenderer
{

   @Override
   protected SvgPainter determineSvg(WorkflowLink wfLink, DrawElementValue parentDrawElementValue) {
      if (parentDrawElementValue instanceof SystemDiagramDrawElementValue)
      {
         SystemDiagramDrawElementValue parentDeValue = (SystemDiagramDrawElementValue) parentDrawElementValue;
         // A fresh counter per call, so counts never carry over between paints.
         WorkflowLinksCounter wflc = new WorkflowLinksCounter();
         wflc.incrementFor(parentDeValue.getWorkflowLinkDataContainer());
         wflc.incrementFor(parentDeValue.getLinkDataContainer());
         if (PartnerManagementSettings.isPartnerManagementConfiguredAndHasReferencedTWFs(parentDeValue)) {
            int typeOfWorkflowLink = LinkTypes.getTypeOfExistingLinks(wflc);
            // Only types 0, 9, 10 and 5 are remapped, to 5, 17, 17 and 6; every other type is
            // passed through unchanged.
            switch (typeOfWorkflowLink) {
               case 0:
                  typeOfWorkflowLink = 5;
                  break;
               case 9:
               case 10:
                  typeOfWorkflowLink = 17;
                  break;
               case 5:
                  typeOfWorkflowLink = 6;
                  break;
            }
            return LinkTypes.getSvgPainter(typeOfWorkflowLink);
         } else {
            return LinkTypes.getSvgPainter(wflc);	
         }
      }
      else
      {
         return null;
      }
   }
}
