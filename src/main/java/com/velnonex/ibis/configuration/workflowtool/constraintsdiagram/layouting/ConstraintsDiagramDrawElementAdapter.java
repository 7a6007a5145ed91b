/*
 * Node adapter that passes a constraints diagram draw element unchanged to the generic layouting
 * adapter, giving the edge and model adapters a constraints-specific node type.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.layouting;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.layouting.DrawElementAdapter;

public class ConstraintsDiagramDrawElementAdapter extends DrawElementAdapter {

    public ConstraintsDiagramDrawElementAdapter(DrawModel drawModel, DrawElement drawElement) {
        super(drawModel, drawElement);
    }
}
