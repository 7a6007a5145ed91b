package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.MapProperty;

/**
 * Same two-map layout as the other birdview classes; the key prefix is ProcessMapBirdview.
 */
public final class ProcessMapBirdviewOptions
{
    private ProcessMapBirdviewOptions()
    {
    }
    
    /**
     * This map stores the requested options to align your local birdview panel.
     */
    public static final MapProperty LocalBirdViewOptions = new MapProperty(
            "ProcessMapBirdview.localoptions"); //$NON-NLS-1$
    
    /**
     * This map stores the requested options to align the birdview panel of the
     * process map remotely.
     */
    public static final MapProperty ServerBirdViewOptions = new MapProperty(
            "ProcessMapBirdview.serveroptions"); //$NON-NLS-1$
    
}
