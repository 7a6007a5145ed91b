/*
 * Holds the single bounds constant of the database manager dialog, created once at class
 * initialization; the private constructor blocks instances.
 */
package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.BoundsProperty;

public final class DBManagerDialogOptions
{
    private DBManagerDialogOptions()
    {
    }

    public static final BoundsProperty Bounds = new BoundsProperty(
            "DBManagerDialogOptions.Bounds", -1, -1, 700, 450); //$NON-NLS-1$
}
