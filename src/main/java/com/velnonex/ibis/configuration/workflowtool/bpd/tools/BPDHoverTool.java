/*
 * Extends the generic hover handling: after the base tool updates the hover state, ending the
 * hover on an element that BpmRuleLink accepts also removes every BpmRuleIndicator among its
 * anchored children from the selection. Starting a hover changes nothing beyond the base
 * behaviour.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.tools;

import com.velnonex.ibis.configuration.workflowtool.bpd.BpmRuleLink;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.BpmRuleIndicator;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.HoverableDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.HoverTool;

import java.util.ArrayList;

public class BPDHoverTool extends HoverTool
{
  @Override
  protected void setHovered(DrawSurface drawSurface, HoverableDrawElement hoverableDrawElement,
      boolean hoverFlag) {
    super.setHovered(drawSurface, hoverableDrawElement, hoverFlag);
    if(!hoverFlag && BpmRuleLink.canBeUsedFor(hoverableDrawElement)) {
      // The element is cast to CompoundDrawElement only after BpmRuleLink has accepted it.
      CompoundDrawElement compoundDrawElement = (CompoundDrawElement)hoverableDrawElement;
      if(compoundDrawElement.getAnchoredChildren().existChildren()) {
        @SuppressWarnings("unchecked")
        ArrayList<AnchoredDrawElement> anchoredChildList =
            (ArrayList<AnchoredDrawElement>)compoundDrawElement.getAnchoredChildren()
                                                               .getAllChildren().clone();
        // The loop runs over a copy of the child list rather than the live list.
        for(AnchoredDrawElement anchoredChild : anchoredChildList) {
          if(anchoredChild instanceof BpmRuleIndicator) {
            drawSurface.getSelectionModel().remove(anchoredChild);
          }
        }
      }
    }
  }
}
