/*
 * Module version of the server blocked-detector. The module's checkout user is read once, in the
 * constructor, and stored in a final field that all base class lock checks use. It also supplies
 * the "Module" type and the module name for error messages.
 */
package com.velnonex.ibis.server.block.detector;

import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.utils.IBISTracer;

/**
 * Module-related implementation for {@link AbstractServerBlockedDetector}
 *
 */
public class ServerModuleBlockedDetector extends AbstractServerBlockedDetector<GlobalModuleData> {

  private final static IBISTracer TRACER = IBISTracer.getTracer(ServerModuleBlockedDetector.class);
  
  
  private final String blockingUserName; 
  
  public ServerModuleBlockedDetector(GlobalModuleData potentiallyBlockedElement) {
    super(potentiallyBlockedElement);
    // Stored once, so isCheckedOut and the throw checks always see the value held when this
    // detector was built.
    this.blockingUserName = potentiallyBlockedElement.getCheckoutUser();
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("Old checkoutUser: " + getBlockingUserName());
    }
  }

  @Override
  public String getBlockingUserName() {
    return this.blockingUserName;
  }

  @Override
  public String getElementType() {
    // Joined onto message key prefixes such as "InternalErrorLocked." and
    // "InternalErrorLocked.Unlocked.", so it selects the module-specific message text.
    return "Module";
  }

  @Override
  public String getElementName() {
    return getPotentiallyBlockedElement().getModuleName();
  }

}
