/*
 * Draws a call conversation as a hexagon centred in the shape's bounds, offset by the expansion,
 * filled with the background colour and outlined with a 3-pixel border.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Stroke;

public class CallConversationRenderer extends BaseBPDDrawElementRenderer {

  @Override
  public void paintDrawElement( Graphics2D g ) {
    CallConversation callConversationElement = (CallConversation) getDrawElement();
    int x = getExpansion();
    int y = getExpansion();
    int drawElementWidth = (int) callConversationElement.getWidth();
    int drawElementHeight = (int) callConversationElement.getHeight();

    // For width 40, height 36 and expansion 0, the centre is (20, 18) and the size argument is 20,
    // half the width.
    Polygon hexagon = HexagonFactory.createOtherHexagon( x + drawElementWidth / 2, y + drawElementHeight / 2, drawElementWidth / 2 );

    g.setColor( callConversationElement.getChangeableBackgroundColor().getColor( getDrawSurface(), callConversationElement ) );
    g.fillPolygon( hexagon );

    // The stroke is saved and restored so the thick outline does not affect later drawing.
    Stroke previousStroke = g.getStroke();
    g.setStroke( new BasicStroke( 3 ) );
    g.setColor( callConversationElement.getChangeableBorderColor().getColor() );
    g.drawPolygon( hexagon );
    g.setStroke( previousStroke );
  }

}
