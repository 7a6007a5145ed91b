/*
 * Renders conversation links as a hollow double line and, when the link's target is a Pool whose
 * data reports a participant multiplicity, adds an unfilled V-shaped arrow head.
 * getConnectionLineStroke supplies a DoubleStroke built from two BasicStrokes; the direction-based
 * drawTargetArrow takes its shape from the one ParticipantMultiplicityArrowHead held by the
 * renderer, while the point-based overload passes the line's final segment to drawArrow.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.workflowtool.bpd.model.swimlanes.BPMNPool;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.ArrowHead;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;

/**
 * Renderer for ConversationLink
 */
public class ConversationLinkRenderer extends BaseBPDConnectionLineRenderer {

	private ParticipantMultiplicityArrowHead participantMultiplicityArrowHead = new ParticipantMultiplicityArrowHead();

	/**
	 * draws the target arrow between the last two points of the line
	 * @param g
	 * @param x
	 * @param y
	 * @param line
	 */
		protected void drawTargetArrow( Graphics2D g, double x, double y, 
				ConnectionLine line ) {
			
			// A null line draws nothing; otherwise the last two points give the final segment, so
			// the line needs at least two points.
			if( line != null ){
				int count = line.getPointCount( );
				drawArrow( g, x, y, line.getPN( count - 2 ), line.getPN( count - 1 ), false );
			}
		}
	
	/**
	 * draws an unfilled arrow if the conversation link is connected to a pool
	 * which contains a participant multiplicity
	 */
    @Override
    protected void drawTargetArrow( Graphics2D g, ArrowHead.Direction arrowDirection ) {
		ConversationLink conversationLink = ( ConversationLink )getDrawElement( );

		// Targets other than Pool get no arrow; the pool's data object is built anew on each call,
		// and g.draw strokes only the outline, so the arrow stays unfilled.
		if( conversationLink.getTarget( ) instanceof Pool ) {
			Pool pool = ( Pool )conversationLink.getTarget( );
            BPMNPool bpmnPool = pool.getModuleSpecificDataObject();
            if (bpmnPool.existsParticipantMultiplicity()) {
                Shape arrow = participantMultiplicityArrowHead.getArrow(arrowDirection);
                g.draw(arrow);
            }
        }
    }

    public static class ParticipantMultiplicityArrowHead extends ArrowHead {

        @Override
        protected Shape createArrowHead(Direction direction) {
            // For SOUTH, legs run from (7.5, 0) and (-7.5, 0) to an apex at (0, -15); the path is
            // never closed, so an open V is drawn rather than a triangle.
            float arrowLength = 15f;
            float arrowHalfwayWidth = arrowLength * 0.5f;

            GeneralPath arrowHead = new GeneralPath();
            switch (direction) {
                case SOUTH:
                    arrowHead.moveTo( arrowHalfwayWidth, 0 );
                    arrowHead.lineTo( 0, -arrowLength );
                    arrowHead.lineTo( -arrowHalfwayWidth, 0 );
                    break;
                case NORTH:
                    arrowHead.moveTo( -arrowHalfwayWidth, 0 );
                    arrowHead.lineTo( 0, arrowLength );
                    arrowHead.lineTo( arrowHalfwayWidth, 0 );
                    break;
                case WEST:
                    arrowHead.moveTo( 0, -arrowHalfwayWidth );
                    arrowHead.lineTo(  arrowLength, 0 );
                    arrowHead.lineTo(  0, arrowHalfwayWidth );
                    break;
                case EAST:
                    arrowHead.moveTo( 0, arrowHalfwayWidth );
                    arrowHead.lineTo( -arrowLength, 0 );
                    arrowHead.lineTo( 0, -arrowHalfwayWidth );
                    break;
            }
            return arrowHead;
        }
    }


    @Override
	protected Stroke getConnectionLineStroke() {       
        // Width 3 with separation 1: strokeB covers 2 on each side of the path and strokeA 1.5, so
        // two 0.5-wide edges remain with a 3-wide gap between them.
        return new DoubleStroke(3f, 1f); 
	}

	private static class DoubleStroke implements Stroke {
		
        private BasicStroke strokeA;
        private BasicStroke strokeB;

		public DoubleStroke(float width, float separation){
			// Negative input falls back to width 0 and separation 1, which keeps strokeB one unit
			// wider than strokeA.
			if( width < 0 || separation < 0 ){
				// fall back to defaults on invalid values
				width = 0;
				separation =1f;
			}
			strokeA = new BasicStroke( width );
			strokeB = new BasicStroke( width + separation );
		}

		// stroke the Shape
		public Shape createStrokedShape(Shape s) {
			// Subtracting the narrow stroke's area from the wide one removes the middle, leaving
			// only the two rims along the path.
			Area areaA = new Area(strokeB.createStrokedShape(s));
			Area areaB = new Area(strokeA.createStrokedShape(s));
			areaA.subtract(areaB);
			return areaA;
		}
	}
}
