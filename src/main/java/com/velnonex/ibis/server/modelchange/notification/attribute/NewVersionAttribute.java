package com.velnonex.ibis.server.modelchange.notification.attribute;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * used to produce xml with xpath: //NewVersion/NewObject.
 * the data of the parent element (//NewVersion/NewObject in this case) will be
 * filled by a {@link NotificationPostProcessor}, that is meant to be part of
 * the array returned by {@link Notification#getPostProcessors()} That
 * {@link NotificationPostProcessor} is meant to fill the child node of the
 * given element.
 * 
 * same applies to {@link OldVersionAttribute} sharing the constant
 * TAG_NAME_NEW_OBJECT / TAG_NAME_OLD_OBJECT
 * 
 */
@XmlAccessorType(XmlAccessType.NONE)
public interface NewVersionAttribute{

	/**
	 * This is the element name JAXB writes, and NewObjectPostProcessor looks it up as
	 * //NewVersion. Changing it here alone means the post processor finds nothing.
	 */
	public final static String TAG_NAME = "NewVersion";

	@XmlElement(name = TAG_NAME)
	public String getNewVersion();

	public void setNewVersion(String newVersion);

}
