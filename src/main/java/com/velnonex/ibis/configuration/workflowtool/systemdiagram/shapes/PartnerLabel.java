/*
 * PartnerLabel is a FramesLabel subtype that PartnerRenderer reuses to show a Partner's label
 * text.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.FramesLabel;

public class PartnerLabel extends FramesLabel {

   public PartnerLabel() {
      super();
   }

}
