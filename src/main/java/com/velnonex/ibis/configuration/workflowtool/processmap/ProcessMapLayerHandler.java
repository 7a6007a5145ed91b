/*
 * Layer handler for process map surfaces that changes nothing in the default layer handler's
 * behaviour.
 */
package com.velnonex.ibis.configuration.workflowtool.processmap;

import com.velnonex.ibis.configuration.workflowtool.designer.DefaultLayerHandler;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.GroupedDrawElement;

import java.util.ArrayList;

public class ProcessMapLayerHandler extends DefaultLayerHandler
{

    public ProcessMapLayerHandler(DrawSurface drawSurface)
    {
        super(drawSurface);
    }

    @Override
    public ArrayList<DrawElement> getAllChildsOfGroupedDrawElement(GroupedDrawElement groupableDrawElement, ArrayList<DrawElement> targetContainer)
    {
        // The override only delegates to the default implementation, so grouped children are
        // collected exactly as in the base handler.
        return super.getAllChildsOfGroupedDrawElement(groupableDrawElement, targetContainer);
    }
}
