/*
 * FirewallRenderer paints a Firewall as a brick wall. It fills and outlines the element's
 * rectangle, centred in the renderer's area. It then draws a horizontal line every BRICK_HEIGHT
 * pixels and vertical joints every BRICK_WIDTH pixels, with alternate rows offset by half a brick.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes;

import java.awt.Color;
import java.awt.Graphics2D;

public class FirewallRenderer extends BaseSystemDiagramDrawElementRenderer {
   private static final int BRICK_HEIGHT = 6;
   private static final int BRICK_WIDTH = 10;

   public FirewallRenderer() {
      super();
   }

   public void paintDrawElement(Graphics2D g) {
      Firewall firewall = (Firewall) getDrawElement();
      int drawElementWidth = (int) firewall.getWidth();
      int drawElementHeight = (int) firewall.getHeight();
      // This centres the shape: a 100-wide renderer holding a 40-wide firewall gives x = 30.
      int x = (getWidth() - drawElementWidth) / 2;
      int y = (getHeight() - drawElementHeight) / 2;
      Color bgColor = firewall.getChangeableBackgroundColor().getColor(getDrawSurface(), firewall);
      g.setColor(bgColor);
      g.fillRect(x, y, drawElementWidth, drawElementHeight);
      g.setColor(firewall.getChangeableBorderColor().getColor());
      g.drawRect(x, y, drawElementWidth, drawElementHeight);
      g.setColor(firewall.getChangeableBorderColor().getColor());
      int i = 0;
      // i counts the rows to choose the joint offset. With y = 0 and a height of 40, lines fall at
      // 0, 6, …, 36. Row 0 starts its joints 5 pixels in and row 1 starts them 10 pixels in.
      for (int h = y; h <= y + drawElementHeight; h += BRICK_HEIGHT, i++) {
         g.drawLine(x, h, x + drawElementWidth, h);
         for (int w = x + (i % 2 == 0 ? BRICK_WIDTH / 2 : BRICK_WIDTH); w < x + drawElementWidth; w += BRICK_WIDTH) {
            // Math.min stops the joints of the last partial row at the bottom edge, so the bricks
            // do not spill below the rectangle.
            g.drawLine(w, h, w, Math.min(h + BRICK_HEIGHT, y + drawElementHeight));
         }
      }
   }
}
