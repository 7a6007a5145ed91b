/*
 * Holds the portlet deployment dialog's bounds and divider position, default 350, as static
 * property constants.
 */
package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.BoundsProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;

public final class PortletDeploymentDialogOptions
{
    private PortletDeploymentDialogOptions()
    {
    }
    
    /**
     * The key repeats the class name, PortletDeploymentDialogOptions, as does the divider key
     * below.
     */
    public static final BoundsProperty Bounds = new BoundsProperty(
            "PortletDeploymentDialogOptions.Bounds", -1, -1, 800, 600); //$NON-NLS-1$
    
    /**
     * divider location
     */
    public static final IntegerProperty DividerLocation = new IntegerProperty(
            "PortletDeploymentDialogOptions.dividerLocation", 350); //$NON-NLS-1$
}
