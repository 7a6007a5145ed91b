/*
 * Paints a process-map round rectangle as a filled shape outlined with a 1.5-wide stroke. Fill and
 * border colors come from the element's changeable colors, resolved against the current draw
 * surface, and the caller's stroke is put back afterwards.
 */
package com.velnonex.ibis.configuration.workflowtool.processmap.shapes;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.RoundRectangle2D;

public class ProcessMapRoundRectangleRenderer extends ProcessMapProcessGroupRenderer {

   /*
    * Fields
    */
   private Stroke borderStroke = new BasicStroke(1.5f);

   /*
    * Methods
    */
   @Override
   public void paintDrawElement(Graphics2D g) {
      ProcessMapRoundRectangle process = (ProcessMapRoundRectangle)getDrawElement();
      // The shape is offset by the expansion on both axes and uses 10 by 10 corner arcs.
      RoundRectangle2D.Double bounds = new RoundRectangle2D.Double(getExpansion(), getExpansion(),
            process.getWidth(), process.getHeight(), 10, 10);

      Stroke oldStroke = g.getStroke();

      g.setColor(process.getChangeableBackgroundColor().getColor(getDrawSurface(), process));
      g.fill(bounds);

      g.setStroke(borderStroke);
      g.setColor(process.getChangeableBorderColor().getColor(getDrawSurface(), process));
      g.draw(bounds);

      g.setStroke(oldStroke);
   }

}
