/*
 * Holds a divider position and a bounds value as shared static property constants, built once at
 * class initialization; the private constructor prevents instances.
 */
package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.BoundsProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;

public final class ApplicationProfileOptions
{
    private ApplicationProfileOptions()
    {
    }
    
    public static final IntegerProperty DividerLocation = new IntegerProperty(
            "ApplicationProfiles.DividerLocation", 200); //$NON-NLS-1$
    
    /**
     * Its key starts with ApplicationProfileDialog, unlike the ApplicationProfiles prefix of
     * DividerLocation.
     */
    public static final BoundsProperty Bounds = new BoundsProperty(
            "ApplicationProfileDialog.Bounds", -1, -1, 800, 600); //$NON-NLS-1$
}
