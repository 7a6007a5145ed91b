/*
 * Builds the XML notification for an entity rename, carrying the new name, the old name and the
 * last two versions. valueOf fills type, user and name, copies the old name from the parameter,
 * then reads the version history keyed by the new entity name.
 */
package com.velnonex.ibis.server.modelchange.notification;

import com.velnonex.ibis.server.modelchange.notification.attribute.NameAttribute;
import com.velnonex.ibis.server.modelchange.notification.attribute.NewVersionAttribute;
import com.velnonex.ibis.server.modelchange.notification.attribute.OldVersionAttribute;
import com.velnonex.ibis.server.modelchange.notification.util.NotificationParameter;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 
 * The notification implementation for entity renaming events. The notification
 * is jaxbefied via this class and {@link XmlRootElement} annotations.
 * 
 */
@XmlRootElement(name = "Notification")
public class RenameNotification extends Notification implements NameAttribute, NewVersionAttribute, OldVersionAttribute {

  private String name;
  /**
   * Has no setter; only valueOf fills it, from the parameter's old entity name.
   */
  private String oldName;
  private String oldVersion;
  private String newVersion;

  protected RenameNotification() {
    super();
  }

  @Override
  @XmlElement(name = "OldVersion")
  public String getOldVersion() {
    return this.oldVersion;
  }

  @Override
  public void setOldVersion(String oldVersion) {
    this.oldVersion = oldVersion;
  }

  @Override
  @XmlElement(name = "NewVersion")
  public String getNewVersion() {
    return this.newVersion;
  }

  @Override
  public void setNewVersion(String newVersion) {
    this.newVersion = newVersion;
  }

  @Override
  @XmlElement(name = "Name")
  public String getName() {
    return this.name;
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }

  @XmlElement(name = "OldName")
  public String getOldName() {
    return this.oldName;
  }

  public static RenameNotification valueOf(NotificationParameter parameter) {
    RenameNotification notification = new RenameNotification();
    notification.operation = OPERATION_RENAME;

    setType(notification, parameter);
    setUser(notification, parameter);
    setName(notification, parameter);

    notification.oldName = parameter.getOldEntityName();

    // The new version comes from the history's last version and the old version from the
    // second-to-last entry. With three entries that is index 1, and with a single entry the old
    // version stays null.
    setNewVersion(notification, parameter);
    setOldVersion(notification, parameter);

    return notification;
  }
}
