/*
 * Reuses the inherited edit-mode context menu tool, replacing only its plugin selector with a new
 * ELModuleDataSelector on every call.
 */
package com.velnonex.ibis.configuration.workflowtool.el.tools;

import com.velnonex.ibis.configuration.module.PluginSelector;
import com.velnonex.ibis.configuration.workflowtool.el.ELModuleDataSelector;
import com.velnonex.ibis.configuration.workflowtool.twf.tools.TWFEditModeContextMenuTool;

public class ELEditModeContextMenuTool extends TWFEditModeContextMenuTool {

    @Override
    protected PluginSelector getPluginSelector() {
        return new ELModuleDataSelector();
    }
}
