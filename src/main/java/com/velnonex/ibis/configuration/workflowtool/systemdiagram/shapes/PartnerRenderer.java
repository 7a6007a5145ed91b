/*
 * PartnerRenderer paints a Partner as a filled, outlined rectangle centred in the renderer's area.
 * When the element has label text, it returns one PartnerLabel restyled from the Partner's text
 * alignment and font; otherwise it returns null.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes;

import com.velnonex.ibis.utils.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;

public class PartnerRenderer extends BaseSystemDiagramDrawElementRenderer {
   /**
    * A single label is created in the constructor and reused for each call, so every
    * getUserComponent call overwrites the style and text left by the previous one.
    */
   protected PartnerLabel reusedComponent = null;

   public PartnerRenderer() {
      super();
      this.reusedComponent = new PartnerLabel();
   }

   public void paintDrawElement(Graphics2D g) {
      Partner partnerDrawElement = (Partner) getDrawElement();
      int drawElementWidth = (int) partnerDrawElement.getWidth();
      int drawElementHeight = (int) partnerDrawElement.getHeight();
      // This centres the shape: a 300-wide area holding a 200-wide partner gives x = 50.
      int x = (getWidth() - drawElementWidth) / 2;
      int y = (getHeight() - drawElementHeight) / 2;
      Color bgColor = partnerDrawElement.getChangeableBackgroundColor().getColor(getDrawSurface(), partnerDrawElement);
      g.setColor(bgColor);
      g.fillRect(x, y, drawElementWidth, drawElementHeight);
      g.setColor(partnerDrawElement.getChangeableBorderColor().getColor());
      g.drawRect(x, y, drawElementWidth, drawElementHeight);
   }

   public Component getUserComponent() {
      String label = getLabel();
      // Without label text, no component is returned and only the rectangle is shown.
      if (StringUtil.isSet(label)) {
         Partner partnerDrawElement = (Partner) getDrawElement();
         // The vertical alignment is passed before the horizontal one, matching setStyle's
         // parameter order.
         reusedComponent.setStyle(
            partnerDrawElement.getChangeableTextAlignment().getVerticalAlignment(),
            partnerDrawElement.getChangeableTextAlignment().getHorizontalAlignment(),
            partnerDrawElement.getChangeableFont()
         );
         reusedComponent.setText(label);
         return reusedComponent;
      }
      return null;
   }

}
