/*
 * Dragging tool for process maps; the dragging check defers unchanged to DraggingTool's rule.
 */
package com.velnonex.ibis.configuration.workflowtool.processmap.tools;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.DraggingTool;

import java.awt.geom.Point2D;

public class ProcessMapDraggingTool extends DraggingTool {

    @Override
    protected boolean draggingPossible(DrawElement draggedItem, Point2D modelPoint) {
        return super.draggingPossible(draggedItem, modelPoint);
    }

}
