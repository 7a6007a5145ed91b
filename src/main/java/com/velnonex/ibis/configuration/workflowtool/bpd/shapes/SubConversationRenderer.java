/*
 * Paints a SubConversation as a hexagon sized to the element's width and height, truncated to int.
 * The graphics are shifted by the renderer's expansion, the hexagon is filled with the background
 * color and outlined with the border color, and then the shift is undone.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import java.awt.Graphics2D;
import java.awt.Shape;

public class SubConversationRenderer extends BaseBPDDrawElementRenderer
{
    public void paintDrawElement(Graphics2D graphics)
    {
      SubConversation me = (SubConversation)getDrawElement();

      int tx = getExpansion();
      int ty = getExpansion();

      int width = (int)me.getWidth();
      int height = (int)me.getHeight();

      Shape   hexagon = HexagonFactory.createHexagon(width, height);
      
      graphics.translate(tx, ty);
      
      // The background color is resolved with the draw surface and the element, whereas the border
      // color is read directly.
      graphics.setColor(me.getChangeableBackgroundColor().getColor(getDrawSurface(), me));
      graphics.fill(hexagon);
      graphics.setColor(me.getChangeableBorderColor().getColor());
      graphics.draw(hexagon);

      // This undoes the earlier translate so that later painting on the same graphics is not
      // offset.
      graphics.translate(-tx, -ty);
    }
}
