/*
 * Renders system diagram connection lines with orthogonal corners and no label, routing each line
 * through four points. The route leaves the source and enters the target on facing sides: bottom
 * and top when the shapes are clearly apart vertically, otherwise left and right, with both bends
 * placed at the same position computed by computeMid between them.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ExtBounds;
import com.velnonex.ibis.configuration.workflowtool.designer.MathUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineRenderer;

import java.awt.Graphics2D;

/**
 * SystemDiagram specific renderer for connection lines
 *
 */
public class SDConnectionLineRenderer extends ConnectionLineRenderer {

	public SDConnectionLineRenderer(){
		super(CornerStyle.ORTHOGONAL);
	}

	@Override
	protected void drawLabel(Graphics2D g, double h, double w,
			ConnectionLine element) {
		// labels are not drawn by this renderer
	}

	@Override
	protected void recomputeConnectionLineSegments( ConnectionLine connLine )
	{
	   // Lines the user has reshaped, or that are being reshaped right now, keep their current
	   // points.
	   if(connLine.isManuallyModified() || connLine.isShapingRunning())
	   {
	      return;
	   }
		   
		DrawElement source = connLine.getSource();
		DrawElement target = connLine.getTarget();
		
		ExtBounds sourceBounds = source.getExtBounds();
		ExtBounds targetBounds = target.getExtBounds();

		// Exactly four points are needed before setPN writes indexes 0 to 3.
		connLine.allocate( 4 );
		// Vertical routing needs a gap above 13 + 4 = 17: source bottom 100 with target top 120
		// takes this branch, while target top 115 falls through.
		if(sourceBounds.bottom < targetBounds.y - 13 - 4 ){
			connLine.setPN(0, sourceBounds.centerX, sourceBounds.bottom);
			connLine.setPN(1, sourceBounds.centerX, MathUtil.computeMid(sourceBounds.bottom, targetBounds.y));
			connLine.setPN(2, targetBounds.centerX, MathUtil.computeMid(sourceBounds.bottom, targetBounds.y));
			connLine.setPN(3, targetBounds.centerX, targetBounds.y);
		} else if(targetBounds.bottom < sourceBounds.y - 13 - 4){
			connLine.setPN(0, sourceBounds.centerX, sourceBounds.y);
			connLine.setPN(1, sourceBounds.centerX, MathUtil.computeMid(targetBounds.bottom, sourceBounds.y));
			connLine.setPN(2, targetBounds.centerX, MathUtil.computeMid(targetBounds.bottom, sourceBounds.y));
			connLine.setPN(3, targetBounds.centerX, targetBounds.bottom);
		} else {
			// Shapes that overlap vertically connect sideways, from the side of the source that
			// faces the target.
			if( sourceBounds.centerX < targetBounds.centerX){
				connLine.setPN(0, sourceBounds.right, sourceBounds.centerY);
				connLine.setPN(1, MathUtil.computeMid(targetBounds.x, sourceBounds.right), sourceBounds.centerY);
				connLine.setPN(2, MathUtil.computeMid(targetBounds.x, sourceBounds.right), targetBounds.centerY);
				connLine.setPN(3, targetBounds.x, targetBounds.centerY);
			} else {
				connLine.setPN(0, sourceBounds.x, sourceBounds.centerY);
				connLine.setPN(1, MathUtil.computeMid(sourceBounds.x, targetBounds.right), sourceBounds.centerY);
				connLine.setPN(2, MathUtil.computeMid(sourceBounds.x, targetBounds.right), targetBounds.centerY);
				connLine.setPN(3, targetBounds.right, targetBounds.centerY);
			}
		}
	}
}
