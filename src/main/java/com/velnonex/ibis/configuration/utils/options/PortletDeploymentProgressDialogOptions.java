/*
 * Holds one static bounds constant with default numbers 400 and 160; the private constructor
 * prevents instances.
 */
package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.BoundsProperty;

public final class PortletDeploymentProgressDialogOptions
{
    private PortletDeploymentProgressDialogOptions()
    {
    }
    
    public static final BoundsProperty Bounds = new BoundsProperty(
            "PortletDeploymentProgressDialogOptions.Bounds", -1, -1, 400, 160); //$NON-NLS-1$
}
