/*
 * Holds the plugin configuration divider position and dialog bounds as static property constants,
 * created once at class initialization.
 */
package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.BoundsProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;

public final class PluginConfigOptions
{
    private PluginConfigOptions()
    {
    }

    /**
     * DividerLocation for the PluginTree and the "Plugin properties" panel
     */
    public static final IntegerProperty DividerLocationTreeAndEditor = new IntegerProperty(
            "PluginConfig.divider.TreeAndEditor", 240); //$NON-NLS-1$

    /**
     * Key prefix is PluginConfigDialog, while the divider above uses PluginConfig.
     */
    public static final BoundsProperty Bounds = new BoundsProperty(
            "PluginConfigDialog.Bounds", -1, -1, 800, 600); //$NON-NLS-1$
}
