/*
 * Holds one static bounds constant for the metadata filter dialog; the private constructor
 * prevents instances.
 */
package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.BoundsProperty;

public final class FilterMetaDataDialogOptions
{
    private FilterMetaDataDialogOptions()
    {
    }

    public static final BoundsProperty Bounds = new BoundsProperty(
            "FilterMetaDataDialog.Bounds", -1, -1, 800, 600); //$NON-NLS-1$

}
