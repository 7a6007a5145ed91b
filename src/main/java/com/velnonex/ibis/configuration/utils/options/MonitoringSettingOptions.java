/*
 * Holds two monitoring settings as static constants, each built from a key, a default value and
 * two more strings.
 */
package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;

public final class MonitoringSettingOptions
{
    /**
     * constructor
     */
    private MonitoringSettingOptions()
    {
        // Explicitly calls Object's constructor, which the compiler would otherwise insert.
        super();
    }
    
    /**
     * Keys in this class carry no class-name prefix, unlike most option classes here.
     */
    public static final BooleanProperty DeleteQueueManagerEntry = new BooleanProperty(
            "DeleteQueueManagerEntry", Boolean.FALSE,
            "MonitoringSettingOptionForQueueManager",
            "ClientConfigurationDeleteQueueManagerEntryDesc"); //$NON-NLS-1$
    
    public static final IntegerProperty FilterQueueManager = new IntegerProperty(
            "FilterQueueManager", 100, "MonitoringFilteringOption",
            "ClientConfigurationFilteringOptionDesc"); //$NON-NLS-1$
    
}
