/*
 * Holds one static bounds constant for the multiline edit dialog; the private constructor prevents
 * instances.
 */
package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.BoundsProperty;

public final class MultilineEditOption
{
    private MultilineEditOption()
    {
    }

    /**
     * width and height of the dialog
     */
    public static final BoundsProperty Bounds = new BoundsProperty(
            "MultilineEditOption.Bounds", -1, -1, 400, 300); //$NON-NLS-1$

}
