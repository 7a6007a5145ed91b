/*
 * Paints a Communication element as a hexagon centred in its bounds, offset by the renderer's
 * expansion, with half the element's width passed to HexagonFactory; the hexagon is filled with
 * the background color and then outlined with the border color.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import java.awt.Graphics2D;
import java.awt.Polygon;

/** 
 * Renderer for the Communication shape
 */
public class CommunicationRenderer  extends BaseBPDDrawElementRenderer {

	/** 
	 * Constructor for CommunicationRenderer
	 */
	public CommunicationRenderer( ){
	}
	
	public void paintDrawElement( Graphics2D g ) {
		Communication communicationElement = ( Communication )getDrawElement();
		communicationElement.getModuleSpecificDataObject();
		
		int expansion = getExpansion();
		int startX = expansion;
		int startY = expansion;
		int width  = ( int ) communicationElement.getWidth();
		int height = ( int ) communicationElement.getHeight();
		
		// Hexagon array calculated
		Polygon hexagon = HexagonFactory.createOtherHexagon( startX + width / 2, startY + height / 2, width / 2 );

		// The fill color is resolved against the draw surface and the element, while the border
		// color is read without them; filling before drawing keeps the outline on top.
		g.setColor( communicationElement.getChangeableBackgroundColor().getColor( getDrawSurface(), communicationElement ) );
		g.fillPolygon( hexagon );
		g.setColor( communicationElement.getChangeableBorderColor().getColor() );
		g.drawPolygon( hexagon );
		
	}
}
