package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.MapProperty;

/**
 * Same layout as the other birdview option classes; only the BPDBirdview key prefix differs.
 */
public final class BPDBirdviewOptions
{
    private BPDBirdviewOptions()
    {
    }
    
    /**
     * This map stores the requested options to align your local birdview panel.
     */
    public static final MapProperty LocalBirdViewOptions = new MapProperty(
            "BPDBirdview.localoptions"); //$NON-NLS-1$
    
    /**
     * This map stores the requested options to align the birdview panel
     * remotely.
     */
    public static final MapProperty ServerBirdViewOptions = new MapProperty(
            "BPDBirdview.serveroptions"); //$NON-NLS-1$
    
}
