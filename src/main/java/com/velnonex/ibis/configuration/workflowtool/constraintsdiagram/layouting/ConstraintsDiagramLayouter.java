/*
 * Lays out constraints diagram elements with a Sugiyama layout, either the whole model or a chosen
 * subset, and can then shift the laid-out subset to a target position. layoutAndMove runs the
 * subset layout, picks a reference point (a given class element's position or the top-left of the
 * subset's class elements), computes the offset to the target, clamps it so no class element lands
 * below the minimum coordinates, and moves the elements through the draw surface.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.layouting;

import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.ClassDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.AbstractDiagramLayouter;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.research.layouter.sugiyama.SugiyamaLayoutAlgorithm;

import java.awt.Point;
import java.util.Collection;

public class ConstraintsDiagramLayouter extends AbstractDiagramLayouter {

    private static IBISTracer Tracer = IBISTracer.getTracer(ConstraintsDiagramLayouter.class); 

    private static final int LOWEST_POSSIBLE_XPOS = 10; 
    private static final int LOWEST_POSSIBLE_YPOS = 10; 

    @Override
    public void layout(DrawModel drawModel) throws Exception {
        ConstraintsDiagramDrawModelAdapter drawModelAdapter = new ConstraintsDiagramDrawModelAdapter(drawModel);
        SugiyamaLayoutAlgorithm umlLayouter = new SugiyamaLayoutAlgorithm(true, 50, 65, true, true, true);
        umlLayouter.layoutModel(drawModelAdapter);
    }

    public void layout(DrawModel drawModel, Collection<? extends DrawElement> drawElementsToLayout) throws Exception {
        // Restricting the model adapter to the given collection means only its elements are handed
        // to the layouter as nodes and edges.
        ConstraintsDiagramDrawModelAdapter drawModelAdapter = new ConstraintsDiagramDrawModelAdapter(drawModel, drawElementsToLayout);
        SugiyamaLayoutAlgorithm umlLayouter = new SugiyamaLayoutAlgorithm(true, 50, 65, true, true, true);
        umlLayouter.layoutModel(drawModelAdapter);
    }

    public void layoutAndMove(DrawSurface drawSurface, Collection<DrawElement> drawElementsToLayout, 
            double targetXPos, double targetYPos) throws Exception {
    	layoutAndMove(drawSurface, drawElementsToLayout, null, targetXPos, targetYPos);
    }

    public void layoutAndMove(DrawSurface drawSurface, Collection<DrawElement> drawElementsToLayout, 
            ClassDrawElement referenceDrawElement, double referenceTargetXPos, double referenceTargetYPos) throws Exception {

    	layout(drawSurface.getModel(), drawElementsToLayout);

        Point referencePoint = null;
        // The reference point is read after the layout, so the offset is measured from the freshly
        // computed positions.
        if (referenceDrawElement != null) {
            referencePoint = new Point((int)referenceDrawElement.getX(), (int)referenceDrawElement.getY());
        }
        else {
            referencePoint = this.getBoundsTopLeftPoint(drawElementsToLayout);
        }

        // Example: target (20, 20) and reference (100, 200) give deltaX = -80 and deltaY = -180.
        int deltaX = (int)(referenceTargetXPos - referencePoint.getX());
        int deltaY = (int)(referenceTargetYPos - referencePoint.getY());
        
        //makes sure the new modules position won't be below the lowest possible position
        for (DrawElement drawElementInLoop : drawElementsToLayout) {
			if (drawElementInLoop instanceof ClassDrawElement) {
				ClassDrawElement classDrawElementInLoop = (ClassDrawElement)drawElementInLoop;
				// A violating element raises the offset just enough to reach the minimum, and
				// since the offset only grows, elements checked earlier stay in bounds; an element
				// at x = 85 with deltaX = -80 would land at 5, so deltaX becomes 10 - 85 = -75.
				if (classDrawElementInLoop.getX() + deltaX  < LOWEST_POSSIBLE_XPOS) {
					deltaX = (int)(LOWEST_POSSIBLE_XPOS - classDrawElementInLoop.getX());
				}
				if (classDrawElementInLoop.getY() + deltaY  < LOWEST_POSSIBLE_YPOS) {
					deltaY = (int)(LOWEST_POSSIBLE_YPOS - classDrawElementInLoop.getY());
				}
			}
		}
        Tracer.debug("layoutAndMove() using reference point " + referencePoint);
        Tracer.debug("layoutAndMove() move drawElements by " + deltaX + "/" + deltaY);

        drawSurface.moveDrawElements(drawElementsToLayout, deltaX, deltaY);
    }

    private Point getBoundsTopLeftPoint(Collection<? extends DrawElement> drawElements) {
        // Start values of 1000 cap the result: with no class elements the point is (1000, 1000),
        // and an axis where every element lies beyond 1000 stays at 1000.
        int lowestXPos = 1000;
        int lowestYPos = 1000;
        
        for (DrawElement drawElementInLoop : drawElements) {
			if (drawElementInLoop instanceof ClassDrawElement) {
				ClassDrawElement classDrawElementInLoop = (ClassDrawElement)drawElementInLoop;
                // The minimum is taken per axis, so elements at (120, 300) and (400, 80) give
                // (120, 80), which need not be any element's corner.
                if (classDrawElementInLoop.getX() < lowestXPos) {
                    lowestXPos = (int)classDrawElementInLoop.getX();
                }
                if (classDrawElementInLoop.getY() < lowestYPos) {
                    lowestYPos = (int)classDrawElementInLoop.getY();
                }
			}
		}

        return new Point(lowestXPos, lowestYPos);
    }
}
