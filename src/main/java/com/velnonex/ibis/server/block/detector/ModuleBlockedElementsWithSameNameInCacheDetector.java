/*
 * Module counterpart of the diagram detector. For each given module, it asks the model data facade
 * for the module cached under the same module name and reports that module's checkout user. The
 * base class then keeps only modules checked out by someone other than the login user.
 */
package com.velnonex.ibis.server.block.detector;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.workflow.ModelChangeContext;
import com.velnonex.ibis.server.workflow.ModuleName;

import java.util.Collection;

/**
 * Module-implementation for {@link AbstractBlockedElementsWithSameNameInCacheDetector}.
 *
 */
public class ModuleBlockedElementsWithSameNameInCacheDetector extends AbstractBlockedElementsWithSameNameInCacheDetector<GlobalModuleData, ModuleName> {

  /**
   * Resolved through the registry once per detector, at construction, and used for every later
   * name lookup.
   */
  private final ModelDataFacade modelDataFacade = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();
  

  public ModuleBlockedElementsWithSameNameInCacheDetector (Collection<GlobalModuleData> potentiallyBlockedModules, ModelChangeContext context) {
    super(potentiallyBlockedModules, context);
  }

  @Override
  protected String getCheckoutUserFromCacheByElementName(ModuleName moduleName) {
    // Stays empty when the facade returns no module for the name, so a missing module is reported
    // with an empty user.
    String checkoutUser = "";
    GlobalModuleData moduleData = this.modelDataFacade.getModuleData(moduleName);
    if (moduleData!=null) {
      checkoutUser = moduleData.getCheckoutUser();
    }
    return checkoutUser;
  }

  @Override
  protected ModuleName getElementName(GlobalModuleData potentiallyBlockedModule) {
    // The name object becomes the HashMap key in the base class, so modules with equal name
    // objects overwrite one another there.
    return potentiallyBlockedModule.getModuleNameObject();
  }

}
