/*
 * Builds a new popup message telling a user that the unblocking user released an element they
 * held. It then sends that message through a workspace opened just for the call. Subclasses supply
 * only the element type text, the element name and the unblocking user, which notifyUser reads
 * while filling in the sender, subject and body. Errors raised while logging in or sending are
 * traced as warnings and do not reach the caller.
 */
package com.velnonex.ibis.server.block.notifier;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.messages.ISMessage;
import com.velnonex.ibis.server.messages.ISMessageHandler;
import com.velnonex.ibis.server.repository.IBISWorkspaceHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.StringUtil;

/**
 * Notifies users that an element they had blocked
 * was forcibly unblocked by a different user.
 */
public abstract class AbstractForcedUnblockNotifier {

  private final static IBISTracer Tracer = IBISTracer.getTracer(AbstractForcedUnblockNotifier.class);
  /**
   * Send an unblock notification message to the given user
   * 
   * @param notifiedUserName
   */
  public void notifyUser(String notifiedUserName) {
    
    // Nothing is built or sent when either the recipient or the unblocking user is unset, since
    // they fill the recipient and sender fields.
    if (StringUtil.isSet(notifiedUserName) && StringUtil.isSet(this.getUnblockingUser())) {
      ISMessage msg = new ISMessage();
      msg.setSender(this.getUnblockingUser());
      msg.setRecipient(notifiedUserName);
      msg.setStatus("new");
      msg.setPopupEnabled(true);
      msg.setSubject(IBISUtilsHandler.getErrorLangString("InternalNotification.Unlock.Message.Subject", getElementType(), getElementName()));
      msg.setMessageText(IBISUtilsHandler.getErrorLangString("InternalNotification.Unlock.Message.Body", getElementType(), getElementName(), getUnblockingUser()));
      
      // Declared outside the try so that the finally block can log off any workspace that was
      // opened, even when sending fails. It is still null if login threw.
      IBISWorkspaceHandler wsh = null;
      try {
        // the message is sent through a workspace logged in as "root"
        wsh = ServerComponentRegistry.getInstance().getRepositoryHandler().loginIBIS("root");
        
        ISMessageHandler msgHandler = new ISMessageHandler(wsh);
        msgHandler.sendMessage(msg);
      } catch (Exception ex) {
        // Only traced, so a failed login or send ends the method normally.
        Tracer.warn("notifyUser: ", ex);
      } finally {
        if (wsh != null) {
          wsh.logoff();
        }
      }
    }
  }
  
  protected abstract String getElementType();
  
  protected abstract String getElementName();

  
  protected abstract String getUnblockingUser();


}
