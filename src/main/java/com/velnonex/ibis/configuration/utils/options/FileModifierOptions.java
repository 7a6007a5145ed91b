/*
 * Holds the file modifier's bounds and divider position as static property constants.
 */
package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.BoundsProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;

public final class FileModifierOptions
{
    private FileModifierOptions()
    {
    }

    /**
     * Both keys start with the class name; the divider key uses lowercase dividerLocation.
     */
    public static final BoundsProperty Bounds = new BoundsProperty(
            "FileModifierOptions.Bounds", -1, -1, 700, 500);

    /**
     * divider location
     */
    public static final IntegerProperty DividerLocation = new IntegerProperty(
            "FileModifierOptions.dividerLocation", 200);
}
