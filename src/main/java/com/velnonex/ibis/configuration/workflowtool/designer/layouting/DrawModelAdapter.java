/*
 * Base for layouter model adapters that keeps the DrawModel being laid out; concrete subclasses
 * supply the rest of AbstractModelAdapter's contract.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.layouting;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.research.layouter.interfaces.AbstractModelAdapter;

public abstract class DrawModelAdapter extends AbstractModelAdapter
{
    protected DrawModel drawModel;

    public DrawModelAdapter(DrawModel drawModel)
    {
        this.drawModel = drawModel;
    }

    public DrawModel getDrawModel()
    {
        return drawModel;
    }
}
