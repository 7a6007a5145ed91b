/*
 * Supplies module text for the forced-unblock message: a localized type label, the module name and
 * the user who did the unblocking. The two constructors fill the same fields. One takes an
 * explicit user and name object. The other takes the change context's login user and the unblocked
 * module's name.
 */
package com.velnonex.ibis.server.block.notifier;

import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.workflow.AbstractObjectName;
import com.velnonex.ibis.server.workflow.ModelChangeContext;
import com.velnonex.ibis.utils.IBISUtilsHandler;

/**
 *  Module-related implementation of notifier
 *
 */
public class ServerModuleForcedUnblockNotifier extends AbstractForcedUnblockNotifier {

  private final String unblockingUserName;
  private final String elementName;
  
  public ServerModuleForcedUnblockNotifier(String unblockingUserName, AbstractObjectName elementName) {
    this.unblockingUserName = unblockingUserName;
    // Keeps just the name string taken from the name object, not the object itself.
    this.elementName = elementName.getName();
  }
  
  public ServerModuleForcedUnblockNotifier(ModelChangeContext context, GlobalModuleData unblockedElement) {
    this.unblockingUserName = context.getLoginUser();
    this.elementName = unblockedElement.getModuleName();
  }
  
  @Override
  protected String getElementType() {
    // Resolved through the language strings on each call and then inserted into the subject and
    // body templates.
    return IBISUtilsHandler.getErrorLangString("InternalNotification.Unlock.Module");
  }

  @Override
  protected String getElementName() {
    return this.elementName;
  }

  @Override
  protected String getUnblockingUser() {
    return this.unblockingUserName;
  }

}
