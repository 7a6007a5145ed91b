package com.velnonex.ibis.server.modelchange.notification;

import com.velnonex.ibis.server.modelchange.notification.attribute.NameAttribute;
import com.velnonex.ibis.server.modelchange.notification.attribute.NewVersionAttribute;
import com.velnonex.ibis.server.modelchange.notification.attribute.OldVersionAttribute;
import com.velnonex.ibis.server.modelchange.notification.postprocess.NewObjectPostProcessor;
import com.velnonex.ibis.server.modelchange.notification.postprocess.NotificationPostProcessor;
import com.velnonex.ibis.server.modelchange.notification.postprocess.OldObjectPostProcessor;
import com.velnonex.ibis.server.modelchange.notification.util.NotificationParameter;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This is the notification for modification events. The notification is jaxbefied via this class
 * and {@link XmlRootElement} annotations. This is the configuration for modification:
 * 
 * <ul>
 *  <li>encode old version and new version of the entity</li>
 * </ul>
 */
@XmlRootElement(name = "Notification")
public class ModifyNotification extends Notification implements NameAttribute, NewVersionAttribute, OldVersionAttribute {

  private String name;
  private String oldVersion;
  private String newVersion;

  protected ModifyNotification() {
    super();
  }
  
  @Override
  @XmlElement(name = "OldVersion")
  public String getOldVersion() {
    return oldVersion;
  }

  @Override
  public void setOldVersion(String oldVersion) {
    this.oldVersion = oldVersion;
  }

  @Override
  @XmlElement(name = "NewVersion")
  public String getNewVersion() {
    return newVersion;
  }

  @Override
  public void setNewVersion(String newVersion) {
    this.newVersion = newVersion;
  }

  @Override
  @XmlElement(name = "Name")
  public String getName() {
    return name;
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }
  
  /**
   * Both the new and the old object are post-processed, in this array order.
   */
  @Override
  public NotificationPostProcessor[] getPostProcessors() {
    return new NotificationPostProcessor[] { 
      new NewObjectPostProcessor(),
      new OldObjectPostProcessor()
    };
  }

  /**
   * As for create and rename, the entity's name is written as the Name element of the XML.
   */
  public static ModifyNotification valueOf(NotificationParameter parameter) {
    ModifyNotification notification = new ModifyNotification();
    notification.operation = OPERATION_MODIFY;
    
    setType(notification, parameter);
    setUser(notification, parameter);
    setName(notification, parameter);
    
    setNewVersion(notification, parameter);
    // OldVersion stays null when the history has fewer than two entries. Each version setter
    // fetches the version history again.
    setOldVersion(notification, parameter);
    
    return notification;
  }
}
