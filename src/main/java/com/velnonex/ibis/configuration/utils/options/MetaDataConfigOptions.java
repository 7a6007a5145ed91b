/*
 * Holds one static divider position constant, default 400, under the
 * MetaDataConfig.divider.TreeAndEditor key; the class cannot be instantiated.
 */
package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.IntegerProperty;

public final class MetaDataConfigOptions
{
    private MetaDataConfigOptions()
    {
    }

    /**
     * divider location
     */
    public static final IntegerProperty DividerLocationTreeAndEditor = new IntegerProperty(
            "MetaDataConfig.divider.TreeAndEditor", 400); //$NON-NLS-1$

}
