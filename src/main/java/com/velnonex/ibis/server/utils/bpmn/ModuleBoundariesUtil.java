package com.velnonex.ibis.server.utils.bpmn;

import com.velnonex.ibis.server.utils.bpmn.model.BPMNShape;
import com.velnonex.ibis.server.utils.bpmn.model.dc.Bounds;
import com.velnonex.ibis.server.utils.xpdl.ModuleSizeHelper;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.StyleSheet;

import java.awt.Dimension;
import java.awt.Point;

/**
 * Provides utility methods for 
 * modifying module boundaries
 */
public class ModuleBoundariesUtil
{
    
    private static final ModuleSizeHelper HELPER = new ModuleSizeHelper();

    public static void setModuleSizeAndPosition(BPMNShape shape, I_WorkflowModule module)
    {
        Bounds elementBounds = shape.getBounds();
        // The casts truncate the bounds, e.g. x 10.7 becomes 10.
        Point elementPos = new Point((int) elementBounds.getX(), (int) elementBounds.getY());
        Dimension dim = new Dimension((int) elementBounds.getWidth(), (int) elementBounds.getHeight());
        ModuleBoundariesUtil.setModuleSizeAndPositionRelative(elementPos, dim, module);
    }

    /**
     * Sets a new style sheet with the given position and size on the module.
     *
     * @param elementPos
     * @param dim
     * @param module
     */
    public static void setModuleSizeAndPositionRelative(Point elementPos, Dimension dim, I_WorkflowModule module)
    {
        // A null position places the module at 0,0.
        int xPos = 0;
        int yPos = 0;

        if (elementPos != null)
        {
            xPos = elementPos.x;
            yPos = elementPos.y;        
        }
        // A fresh sheet replaces any style the module already has.
        StyleSheet sheet = new StyleSheet();

        sheet.getPosition().x = xPos;
        sheet.getPosition().y = yPos;

        // A null dim leaves the sheet's own default dimension in place.
        setModuleSize(dim, sheet, module);

        module.setStyleSheet(sheet);
    }

    /**
     * Applies the size to the sheet, using the module's default size for non-positive values.
     *
     * @param dim
     * @param sheet
     * @param module
     */
    private static void setModuleSize(Dimension dim, StyleSheet sheet, I_WorkflowModule module)
    {
        if (dim != null)
        {
            double width = dim.getWidth();
            double height = dim.getHeight(); 
            // A width or height of zero or less falls back to the default size for the module's
            // type.
            if(width <= 0)
            {
                width = HELPER.getModuleDefaultSize(module.getType()).width;
            }
            if(height <= 0)
            {
                height = HELPER.getModuleDefaultSize(module.getType()).height;
            }        
            // Writes the resolved size back into the caller's Dimension as well as into the sheet.
            dim.width = (int) width;
            dim.height = (int) height;

            sheet.getDimension().width = dim.width;
            sheet.getDimension().height = dim.height;
        }
    }
}
