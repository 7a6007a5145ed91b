/*
 * Holds the assignments dialog's bounds and divider position as static property constants, created
 * once at class initialization; the divider key uses lowercase dividerLocation and defaults to -1,
 * unlike the positive divider defaults elsewhere in these option classes.
 */
package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.BoundsProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;

public final class AssignmentsDialogOptions
{
    private AssignmentsDialogOptions()
    {
    }
    
    /**
     * {@link BoundsProperty}
     */
    public static final BoundsProperty Bounds = new BoundsProperty(
            "AssignmentsDialog.Bounds", -1, -1, 792, 705);
    
    /**
     * divider location
     */
    public static final IntegerProperty DividerLocation = new IntegerProperty(
            "AssignmentsDialog.dividerLocation", -1);
}
