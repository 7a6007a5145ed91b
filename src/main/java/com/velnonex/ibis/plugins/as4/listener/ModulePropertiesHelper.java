/*
 * Looks up a module's properties for its current version through the model data facade, taken from
 * the server component registry singleton on each call.
 */
package com.velnonex.ibis.plugins.as4.listener;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.utils.IBISPropertyHandler;

public class ModulePropertiesHelper {

    public IBISPropertyHandler getModuleProperties(GlobalModuleData module) {
        ModelDataFacade modelDataFacade = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();
        return modelDataFacade.getModulePropertiesForVersion(module);
    }

}
