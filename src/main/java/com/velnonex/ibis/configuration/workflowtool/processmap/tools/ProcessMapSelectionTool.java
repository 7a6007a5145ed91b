/*
 * Selection tool for process maps; picking the selectable element at a model point defers wholly
 * to SelectionTool's hit test.
 */
package com.velnonex.ibis.configuration.workflowtool.processmap.tools;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.SelectionTool;

import java.awt.geom.Point2D;

public class ProcessMapSelectionTool extends SelectionTool {

    @Override
    protected DrawElement getSelectableDrawElement(DrawSurface drawSurface, Point2D modelPoint) {
        return super.getSelectableDrawElement(drawSurface, modelPoint);
    }

}
