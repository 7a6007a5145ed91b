package com.velnonex.ibis.server.modelchange.notification;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.modelchange.deployment.DeploymentProtocol;
import com.velnonex.ibis.server.modelchange.notification.util.NotificationParameter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Notifications for deployment.
 */
@XmlRootElement(name = "Notification")
@XmlAccessorType(XmlAccessType.NONE)
public class DeployNotification extends Notification {

  /** The entities that were part of this deployment */
  private DeploymentProtocol deploymentProtocol;

  /**
   * tagName and tagNameComment have no setters. Only valueOf fills them.
   */
  private String tagName;

  private String tagNameComment;

  /**
   * JAXB needs a no-argument constructor. Instances are otherwise built through valueOf.
   */
  protected DeployNotification() {
    super();
  }

  @XmlElement(name = "DeploymentProtocol")
  public DeploymentProtocol getDeploymentProtocol() {
    return deploymentProtocol;
  }

  @XmlElement(name = "TagName")
  public String getTagName() {
    return this.tagName;
  }

  @XmlElement(name = "TagNameComment")
  public String getTagNameComment() {
    return this.tagNameComment;
  }

  /**
   * Create a deployment notification from the deployment protocol, the property handler and the tag name
   * provided by the {@link NotificationParameter}.
   * 
   * @param parameter the {@link NotificationParameter}
   * @return a valid {@link DeployNotification}
   */
  public static DeployNotification valueOf(NotificationParameter parameter) {

    DeployNotification notification = new DeployNotification();
    notification.operation = OPERATION_DEPLOY;
    setType(notification, parameter);
    setUser(notification, parameter);
    // A null property handler from the parameter leaves the protocol's source fields unset.
    notification.deploymentProtocol = DeploymentProtocol.valueOf(parameter.getProtocol(), parameter.getPropertyHandler());

    // This must run after setUser. The tag comment is looked up for the user, or for the group
    // when the event was triggered by a group and user is null.
    String tagUser = notification.user != null ? notification.user : notification.userGroup;
    notification.tagName = parameter.getTagName();
    notification.tagNameComment = IBISController.getInstance().getTaggingEngine().getCommentForTag(tagUser, notification.tagName);

    return notification;
  }
}
