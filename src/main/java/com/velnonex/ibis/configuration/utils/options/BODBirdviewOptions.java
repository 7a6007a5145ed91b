package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.MapProperty;

/**
 * The local and server maps differ only in their key suffix; the BODBirdview prefix keeps them
 * apart from the other birdview classes.
 */
public final class BODBirdviewOptions
{
    private BODBirdviewOptions()
    {
    }
    
    /**
     * This map stores the requested options to align your local birdview panel.
     */
    public static final MapProperty LocalBirdViewOptions = new MapProperty(
            "BODBirdview.localoptions"); //$NON-NLS-1$
    
    /**
     * This map stores the requested options to align the birdview panel
     * remotely.
     */
    public static final MapProperty ServerBirdViewOptions = new MapProperty(
            "BODBirdview.serveroptions"); //$NON-NLS-1$
    
}
