/*
 * JAXB bean with one child element, UserName. Field access means the annotation on the field, not
 * the getter, drives the XML.
 */
package com.velnonex.ibis.server.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The user data kept with an EDI rule in the EDI user log table, marshalled to XML by
 * EDIUserDataUtils.
 */
@XmlRootElement(name = "EDIUserData")
@XmlAccessorType(XmlAccessType.FIELD)
public class EDIUserData {

	/**
	 * A null name leaves the element out.
	 */
	@XmlElement(name = "UserName")
	private String userName;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
