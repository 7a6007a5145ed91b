package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.MapProperty;

/**
 * Same two-map layout as the other birdview classes, under the OrganizationBirdview prefix.
 */
public final class OrganizationBirdviewOptions
{
    private OrganizationBirdviewOptions()
    {
    }
    
    /**
     * This map stores the requested options to align your local birdview panel.
     */
    public static final MapProperty LocalBirdViewOptions = new MapProperty(
            "OrganizationBirdview.localoptions"); //$NON-NLS-1$
    
    /**
     * This map stores the requested options to align the birdview panel
     * remotely.
     */
    public static final MapProperty ServerBirdViewOptions = new MapProperty(
            "OrganizationBirdview.serveroptions"); //$NON-NLS-1$
    
}
