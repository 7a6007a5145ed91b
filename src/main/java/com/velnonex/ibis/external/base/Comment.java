/*
 * Maps a Comment XML element through JAXB field access: the element text becomes value and the
 * optional lang attribute becomes lang.
 */
package com.velnonex.ibis.external.base;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A comment, in one language if lang is set.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "value" })
@XmlRootElement(name = "Comment")
public class Comment {

	// @XmlValue binds the whole text content of the element, not a child element.
	@XmlValue
	protected String value;
	@XmlAttribute(name = "lang")
	protected String lang;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	// There is no getter for lang; JAXB reads the field directly when marshalling.
	public void setLang(String value) {
		this.lang = value;
	}
}
