/*
 * Bundles the controller, the user and profile engines, the node configuration and the caller's
 * identity for one server service session, and answers permission checks for that user. A session
 * for the user named root passes every check. Any other user is looked up in the user engine, and
 * the profile engine checks the use right for that user's role. All fields are final and set once
 * in the constructor.
 */
package com.velnonex.ibis.server.cluster;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISProfileEngine;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.utils.IBISUserEntity;

public class ServerServiceSession {

  private final IBISController controller;
  private final IBISUserEngine userEngine;
  private final IBISProfileEngine profileEngine;
  private final String user;
  private final String suUser;
  private final String clientUID;
  private final NodeConfiguration nodeConfiguration;

  public ServerServiceSession(IBISController controller, IBISUserEngine userEngine,
          IBISProfileEngine profileEngine, String user, String suUser, String clientUID,
          NodeConfiguration nodeConfiguration) {
    this.controller = controller;
    this.userEngine = userEngine;
    this.profileEngine = profileEngine;
    this.user = user;
    this.suUser = suUser;
    this.clientUID = clientUID;
    this.nodeConfiguration = nodeConfiguration;
  }

  public IBISController getController() {
    return controller;
  }

  public IBISUserEngine getUserEngine() {
    return userEngine;
  }

  public IBISProfileEngine getProfileEngine() {
    return profileEngine;
  }

  public String getUser() {
    return user;
  }

  public String getSuUser() {
    return suUser;
  }

  public String getClientUID() {
    return clientUID;
  }

  public NodeConfiguration getNodeConfiguration() {
    return nodeConfiguration;
  }

  /**
   * Compares the exact string "root", so a null user or a different letter case is not treated as
   * root.
   */
  public boolean isRootSession() {
    return "root".equals(user);
  }

  /**
   * Root returns before any lookup; otherwise the answer comes from the profile engine's use right
   * check for the user's role, so rights are granted per role rather than per user.
   */
  public boolean hasPermission(String permission) {
    if (isRootSession()) {
      return true;
    }

    IBISUserEntity userEntity = userEngine.getUser(user);
    return profileEngine.existsUseRight(userEntity.getRole(), permission);
  }
}
