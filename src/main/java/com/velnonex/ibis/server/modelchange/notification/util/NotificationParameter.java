package com.velnonex.ibis.server.modelchange.notification.util;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.protocol.WizardProtocol;

/**
 * ShortCut class to give information about a change of BPMS state.
 * 
 */
public class NotificationParameter {

  private String objectType;
  private String operation;
  private String entityName;
  private String oldEntityName;
  private String userOrGroup;
  private String version;
  private WizardProtocol protocol;
  private String tagName;
  /**
   * There are no setters, so an instance keeps the values given to the constructor for its whole
   * life.
   */
  private IBISPropertyHandler propertyHandler;

  /**
   * 
   * @param objectType
   *            type of the changed object, e.g. WorkflowEvent
   * @param operation
   *            the performed operation, e.g. delete
   * @param entityName
   *            name of module or event
   * @param oldEntityName
   *            previous name of module or event
   * @param userOrGroup
   *            name of the user perfoming the operation
   * @param version
   *            version of the object
   * @param protocol
   *            the notification protocol to be used
   * @param tagName
   *            the name of the tag that wraps content information for the
   *            notification
   * @param propertyHandler
   *            the current propertyhandler containing all necessary properties
   */
  public NotificationParameter(String objectType, String operation,
      String entityName, String oldEntityName, String userOrGroup,
      String version, WizardProtocol protocol, String tagName,
      IBISPropertyHandler propertyHandler) {
    super();
    // Values are stored as given, without null checks. Nulls only surface later; for example,
    // isWorkflowEvent throws on a null objectType.
    this.objectType = objectType;
    this.operation = operation;
    this.entityName = entityName;
    this.oldEntityName = oldEntityName;
    this.userOrGroup = userOrGroup;
    this.version = version;
    this.protocol = protocol;
    this.tagName = tagName;
    this.propertyHandler = propertyHandler;
  }


  public String getObjectType() {
    return objectType;
  }
  
  public String getOperation() {
    return operation;
  }
  
  public String getEntityName() {
    return entityName;
  }
  
  public String getOldEntityName() {
    return oldEntityName;
  }
  
  public String getUserOrGroup() {
    return userOrGroup;
  }
  
  public String getVersion() {
    return version;
  }
  
  public WizardProtocol getProtocol() {
    return protocol;
  }
  
  public String getTagName() {
    return tagName;
  }
  
  public IBISPropertyHandler getPropertyHandler() {
    return propertyHandler;
  }

  /**
   * returns true if the object type is a 'WorkflowEvent'
   * 
   * @return flag
   */
  public boolean isWorkflowEvent() {
    // Case-sensitive comparison, and a null objectType throws NullPointerException. The post
    // processors compare getObjectType() against the same literal, so the two must stay in sync.
    return objectType.equals("WorkflowEvent");
  }
}
