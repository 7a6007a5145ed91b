package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.BoundsProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;

/**
 * Both dividers default to 400. Unlike its neighbours, the class name has no Options suffix, and
 * the key prefix matches it.
 */
public final class BPDTemplateEditDialog
{
    private BPDTemplateEditDialog()
    {
    }
    
    /**
     * width and height of the dialog
     */
    public static final BoundsProperty Bounds = new BoundsProperty(
            "BPDTemplateEditDialog.Bounds", -1, -1, 800, 600); //$NON-NLS-1$
    
    /**
     * width of the diagrams panel
     */
    public static final IntegerProperty DiagramsDivider = new IntegerProperty(
            "BPDTemplateEditDialog.DiagramsDivider", 400); //$NON-NLS-1$
    
    /**
     * width of the diagram table panel
     */
    public static final IntegerProperty DiagramTableDivider = new IntegerProperty(
            "BPDTemplateEditDialog.DiagramTableDivider", 400); //$NON-NLS-1$
}
