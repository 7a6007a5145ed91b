/*
 * Opens the generic module-selection dialog limited to VR execution connector modules,
 * preselecting the given module name. Both filters share one plugin-name constant, so changing it
 * changes the plugin match and the module check together.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.dialogs;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleDataSelector;
import com.velnonex.ibis.configuration.module.PluginSelector;
import com.velnonex.ibis.configuration.module.dialogs.SelectModuleDialog;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;

public class SelectVRConnectorModuleDialog extends
    SelectModuleDialog {

    private static final String VR_EXECUTION_CONNECTOR_NAME = "VR Execution Connector";

    public SelectVRConnectorModuleDialog(Component parent, String vrConnectorModule) {
        // The selectors come from static methods because they are evaluated before the superclass
        // constructor runs.
        super(parent, getPluginSelector(), getModuleDataSelector(), vrConnectorModule);
    }

    private static PluginSelector getPluginSelector() {
        return new PluginSelector() {

            @Override
            public boolean select(String pluginName) {
                return VR_EXECUTION_CONNECTOR_NAME.equals(pluginName);
            }
        };
    }

    private static ModuleDataSelector getModuleDataSelector() {
        return new ModuleDataSelector() {

            @Override
            public boolean accepts(ModuleData moduleData) {
                String moduleType = moduleData.getType();
                // Unlike the task generator dialog, a module with no type is rejected. Only a set
                // type equal to "technical", ignoring case, on the connector plugin passes.
                // Example: "TECHNICAL" passes, while a null type returns false.
                if( StringUtil.isSet(moduleType) ) {
                    return "technical".equalsIgnoreCase(moduleType)
                        && moduleData.isPlugin(VR_EXECUTION_CONNECTOR_NAME);
                } else {
                    return false;
                }
            }
        };
    }


}
