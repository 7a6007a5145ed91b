/*
 * Supplies diagram text for the forced-unblock message: a localized type label, the diagram name
 * and the user who did the unblocking. Both constructors fill the same two fields. One takes an
 * explicit user and name object. The other takes the change context's login user and the unblocked
 * workflow's name.
 */
package com.velnonex.ibis.server.block.notifier;

import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.workflow.AbstractObjectName;
import com.velnonex.ibis.server.workflow.ModelChangeContext;
import com.velnonex.ibis.utils.IBISUtilsHandler;

/**
 *  Diagram-related implementation of notifier
 *
 */
public class ServerDiagramForcedUnblockNotifier extends AbstractForcedUnblockNotifier {

  private final String unblockingUserName;
  private final String elementName;
  
  public ServerDiagramForcedUnblockNotifier(String unblockingUserName, AbstractObjectName elementName) {
    this.unblockingUserName = unblockingUserName;
    // Only the name string is kept, so the notifier holds no reference to the name object.
    this.elementName = elementName.getName();
  }
  
  public ServerDiagramForcedUnblockNotifier(ModelChangeContext context, WorkflowData unblockedElement) {
    this.unblockingUserName = context.getLoginUser();
    this.elementName = unblockedElement.getWorkflowName();
  }
  
  @Override
  protected String getElementType() {
    // Looked up freshly on each call, then passed as an argument into the subject and body
    // templates in the base class.
    return IBISUtilsHandler.getErrorLangString("InternalNotification.Unlock.Diagram");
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
