/*
 * Draws a group directly with Java2D as a filled rounded rectangle with an outline, in the
 * element's background and border colors. The outline stroke is built once in the constructor and
 * reused on every paint.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.DrawElementStrokes;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;

public class GroupRenderer extends DefaultDrawElementRenderer {
	
	private Stroke stroke = null;
	
	public GroupRenderer() {
		// The stroke is created once per renderer and reused for every paint.
		stroke = DrawElementStrokes.createStroke( 5 , 1.0f );
	}

	@Override
	public void paintComponent( Graphics g ) {
		super.paintComponent( g );
		// Runs after the default painting, so whatever paintUserComponent draws goes on top.
		paintUserComponent( g );
	}
	
	@Override
	public void paintDrawElement( Graphics2D g ) {
		Group groupDrawElement = (Group) this.getDrawElement();
		int width = (int) groupDrawElement.getWidth();
		int height = (int) groupDrawElement.getHeight();
		final int originX = getExpansion();
		final int originY = getExpansion();
		g.translate( originX , originY );

		// The fill uses the plain stored color, with no draw-surface lookup as in the gateway
		// renderer.
		g.setColor( groupDrawElement.getChangeableBackgroundColor().getColor() ); 
		g.fillRoundRect( 0 , 0 , width , height, 15, 15 );
		//set the line style
		Stroke oldStroke = g.getStroke();
		g.setStroke( stroke );
		g.setColor( groupDrawElement.getChangeableBorderColor().getColor() ); 
		g.drawRoundRect( 0 , 0 , width , height, 15, 15 );
		//restore the old stroke and translate the graphics environment
		g.setStroke( oldStroke );
		g.translate( -originX , -originY );
	}
}
