package com.velnonex.ibis.server.modelchange.notification.attribute;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * used to produce xml with xpath
 * //OldVersion/OldObject.
 * @see {@link NewVersionAttribute}
 * 
 * same applies to {@link NewVersionAttribute} sharing the constant
 * TAG_NAME_NEW_OBJECT / TAG_NAME_OLD_OBJECT
 * 
 */
@XmlAccessorType(XmlAccessType.NONE)
public interface OldVersionAttribute {

	/**
	 * Must match the //OldVersion lookup in OldObjectPostProcessor, otherwise no <OldObject> child
	 * is ever added.
	 */
	public final static String TAG_NAME = "OldVersion";

	@XmlElement(name = TAG_NAME)
	public String getOldVersion();

	public void setOldVersion(String oldVersion);

}
