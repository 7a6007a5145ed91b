package com.velnonex.ibis.server.modelchange.notification.attribute;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Get or set the name of the object related to the notification.
 * The class NotificationParameter holds a field 'entityName', however this
 * value might not be sufficient to tell, which object is considered
 * (example: server rename operation). By implementing this interface
 * clients of a notification may give more detailed information about an
 * object name.
 * 
 */
@XmlAccessorType(XmlAccessType.NONE) 
public interface NameAttribute {
  /**
   * JAXB writes this getter's value as element <Name>. Under XmlAccessType.NONE only annotated
   * members are mapped, so the setter is not serialized.
   */
  @XmlElement(name = "Name")
  String getName();

  void setName(String name);
}
