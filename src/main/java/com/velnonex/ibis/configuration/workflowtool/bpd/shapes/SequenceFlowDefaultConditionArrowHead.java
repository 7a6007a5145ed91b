/*
 * Builds the slash mark for a default-condition sequence flow. The mark is one open diagonal
 * stroke, 8 pixels long and 8 pixels across, placed 4 pixels back from the arrow point along the
 * line. It is an open path, so it is drawn rather than filled.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.ArrowHead;

import java.awt.Shape;
import java.awt.geom.GeneralPath;

public class SequenceFlowDefaultConditionArrowHead extends ArrowHead {

    public SequenceFlowDefaultConditionArrowHead() {
        super();
    }

    @Override
    protected Shape createArrowHead(Direction direction) {
        float startGap = 4;
        float arrowHeadLength = 8;
        float halfLength = arrowHeadLength / 2;
        GeneralPath arrowHead = new GeneralPath();
        switch (direction) {
            case SOUTH:
                // For SOUTH the stroke runs from (-4, -4) to (4, -12), crossing the line above the
                // tip. Each other case rotates the same stroke. An unlisted direction returns an
                // empty path.
                arrowHead.moveTo(-halfLength, -startGap);
                arrowHead.lineTo(halfLength, -(arrowHeadLength + startGap));
                break;
            case NORTH:
                arrowHead.moveTo(halfLength, startGap);
                arrowHead.lineTo(-halfLength, arrowHeadLength + startGap);
                break;
            case WEST:
                arrowHead.moveTo(startGap, -halfLength);
                arrowHead.lineTo(arrowHeadLength + startGap, halfLength);
                break;
            case EAST:
                arrowHead.moveTo(-startGap, halfLength);
                arrowHead.lineTo(-(arrowHeadLength + startGap), -halfLength);
                break;
            default:
                break;
        }
        return arrowHead;
    }
}
