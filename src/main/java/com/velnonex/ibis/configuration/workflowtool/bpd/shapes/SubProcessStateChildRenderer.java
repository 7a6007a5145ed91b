/*
 * Paints the toggle box of a collapsible element: a square filled with the parent's background
 * colour darkened by 20, outlined in the selection colour or the parent's border colour, with a
 * black minus that gains a vertical stroke into a plus while the parent is collapsed. Nothing is
 * painted when the child reports itself invisible on the current draw surface.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.GfxUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.CollapsibleDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawElementRenderer;

import java.awt.Color;
import java.awt.Graphics2D;

public class SubProcessStateChildRenderer extends DefaultDrawElementRenderer {

  public SubProcessStateChildRenderer() {
    setUseCustomSelectionBorder(true);
  }

  @Override
  public void paintDrawElement(Graphics2D g) {
    SubProcessStateChild child = (SubProcessStateChild) getDrawElement();
    if (child.isVisible(getDrawSurface())) {
      CollapsibleDrawElement parent = child.getParent();

      int childWidth = (int) child.getWidth();
      int childHeight = (int) child.getHeight();
      int originX = getExpansion();
      int originY = getExpansion();

      // Shifting the origin by the expansion lets all drawing below use 0-based coordinates; the
      // same shift is undone at the end.
      g.translate(originX, originY);

      g.setColor(GfxUtil.changeBrightness(parent.getChangeableBackgroundColor().getColor(), -20));
      g.fillRect(0, 0, childWidth, childHeight);
      // rendering hint 1 marks a selected element
      g.setColor(getRenderingHint() == 1 ? Colors.workflowSelectionColor : parent.getChangeableBorderColor().getColor());
      g.drawRect(0, 0, childWidth, childHeight);
      // draw the - box marker
      g.setColor(Color.black);
      int lw = 6; // length of the marker lines
      // For the 14 by 14 box the minus runs from x 4 to x 10 at y 7, centred because (14 - 6) / 2
      // = 4.
      int minusX = (childWidth - lw) / 2;
      int minusY = childHeight / 2;
      g.drawLine(minusX, minusY, minusX + lw, minusY);

      if (parent.isCollapsed()) {
        // draw the + - plus
        int plusX = childWidth / 2;
        // For the 14 by 14 box the stroke runs at x 7 from y 4 to y 10, crossing the minus at its
        // centre.
        int plusY = (childHeight - lw) / 2;
        g.drawLine(plusX, plusY, plusX, plusY + lw);
      }
      
      g.translate(-originX,  -originY);
    }
  }

}
