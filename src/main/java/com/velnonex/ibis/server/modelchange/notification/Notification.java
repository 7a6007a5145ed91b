package com.velnonex.ibis.server.modelchange.notification;

import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.VersionHistory;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.modelchange.notification.attribute.NameAttribute;
import com.velnonex.ibis.server.modelchange.notification.attribute.NewVersionAttribute;
import com.velnonex.ibis.server.modelchange.notification.attribute.OldVersionAttribute;
import com.velnonex.ibis.server.modelchange.notification.postprocess.NotificationPostProcessor;
import com.velnonex.ibis.server.modelchange.notification.util.NotificationParameter;
import com.velnonex.ibis.server.workflow.ModuleName;
import com.velnonex.ibis.server.workflow.WorkflowName;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 
 * Abstract model change notification. This is the abstract parent of
 * all model change notifications. All notifications must be jaxbefied
 * via the {@link XmlRootElement} annotations.<br>
 *
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "Notification")
public abstract class Notification {

  /**
   * Values written to the "operation" attribute. They differ from the event strings matched in
   * valueOf.
   */
  public static final String OPERATION_CREATE = "create";
  public static final String OPERATION_DELETE = "delete";
  public static final String OPERATION_DEPLOY = "deploy";
  public static final String OPERATION_MODIFY = "modify";
  public static final String OPERATION_RENAME = "rename";

  protected String type;
  protected String operation;
  protected String user;
  protected String userGroup;

  protected NotificationParameter parameter;

  protected Notification() {
    // do nothing
  }

  /**
   * @return the type encoded in the notification
   */
  @XmlAttribute(name = "type")
  public String getType() {
    return type;
  }

  /**
   * @return the operation encoded in the notification. "create", "modify", "delete", "rename" or "deploy"
   */
  @XmlAttribute(name = "operation")
  public String getOperation() {
    return operation;
  }

  /**
   * @return the user that initiated the change (this is the user that triggered the event)
   */
  @XmlElement(name = "User")
  public String getUser() {
    return user;
  }

  /**
   * @return the user group that initiated the change, or the group of the user
   */
  @XmlElement(name = "UserGroup")
  public String getUserGroup() {
    return userGroup;
  }

  /**
   * Parse the {@link NotificationParameter} to a notification. Depending on the operation.
   * @param parameter the {@link NotificationParameter}
   * @return the {@link Notification} created, or null if the operation is unsupported
   * @throws UnsupportedOperationException for deletion events
   */
  public static Notification valueOf(NotificationParameter parameter) {
    Notification notification = null;

    // The operation must not be null. Object events are matched case-sensitively; "deploy" is
    // matched ignoring case.
    String op = parameter.getOperation();
    
    if (op.equals("ObjectCreation")) {
      // CREATE EVENT -> CreateNotification
      notification = CreateNotification.valueOf(parameter);
    } else if (op.equals("ObjectModification")) {
      // MODIFY EVENT -> ModifyNotification
      notification = ModifyNotification.valueOf(parameter);
    } else if (op.equals("ObjectDeletion")) {
      // DELETE EVENT -> DeleteNotification
      notification = DeleteNotification.valueOf(parameter);
    } else if (op.equals("ObjectRenamed")) {
      // RENAME EVENT -> RenameNotification
      notification = RenameNotification.valueOf(parameter);
    } else if(op.equalsIgnoreCase(OPERATION_DEPLOY)) {
      // DEPLOY EVENT -> DeployNotification
      notification = DeployNotification.valueOf(parameter);
    }
    
    // An unknown operation yields null. The parameter is attached only after the subclass factory
    // returns, so those factories cannot read it from the notification.
    if (notification != null) {
      notification.parameter = parameter;
    }
    
    return notification;
  }

  /**
   * Null means no post-processing. Deploy notifications inherit this, and so do rename
   * notifications.
   */
  public NotificationPostProcessor[] getPostProcessors() {
    return null;
  }

  /**
   * @return the {@link NotificationParameter} used to create this {@link Notification}.
   */
  public NotificationParameter getParameter() {
    return parameter;
  }

  protected static void setType(Notification notification, NotificationParameter parameter) {
    notification.type = parseObjectType(parameter);
  }

  /**
   * For a group, user stays null and only userGroup is set. For a user, both are set and the group
   * is looked up. DeployNotification relies on this when choosing the tag owner.
   */
  protected static void setUser(Notification notification, NotificationParameter parameter) {
    if (IBISUserEngine.getInstance().isUserGroup(parameter.getUserOrGroup())) {
      notification.userGroup = parameter.getUserOrGroup();
    } else {
      notification.user = parameter.getUserOrGroup();
      notification.userGroup = IBISUserEngine.getInstance().getUserGroupName(parameter.getUserOrGroup());
    }
  }

  protected static void setName(NameAttribute attribute, NotificationParameter parameter) {
    attribute.setName(parameter.getEntityName());
  }

  protected static void setNewVersion(NewVersionAttribute attribute, NotificationParameter parameter) {
    VersionHistory vh = getVersionHistory(parameter);
    attribute.setNewVersion(vh.getLastVersion());
  }
  
  protected static void setOldVersion(OldVersionAttribute attribute, NotificationParameter parameter) {
    VersionHistory vh = getVersionHistory(parameter);

    // the old version is the second to last entry of the history
    if (vh.getVersions().size() > 1) {
      // For versions [1.0, 1.1, 1.2] the old version is 1.1. With a single entry, the old version
      // is left unset.
      attribute.setOldVersion(vh.getVersions().get(vh.getVersions().size()-2).getVersion());
    }
  }

  /**
   * The history is looked up by the current entity name, as a workflow history for workflow events
   * and otherwise as a module history.
   */
  protected static VersionHistory getVersionHistory(NotificationParameter parameter) {
    ModelDataFacade mdf = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();

    if (parameter.isWorkflowEvent()) {
      return mdf.getWorkflowVersionHistory(new WorkflowName(parameter.getEntityName()));
    } else {
      return mdf.getModuleVersionHistory(new ModuleName(parameter.getEntityName()),true);
    }
  }

  /**
   * The object type must contain "Event". "ModuleEvent" gives "Module". Without it, indexOf
   * returns -1 and substring throws StringIndexOutOfBoundsException.
   */
  private static String parseObjectType(NotificationParameter parameter) {
    int end = parameter.getObjectType().indexOf("Event");
    return parameter.getObjectType().substring(0, end);
  }

}
