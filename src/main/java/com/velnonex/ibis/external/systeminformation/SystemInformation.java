/*
 * Maps one SystemInformation element whose name and value are both attributes; the element has no
 * content of its own.
 */
package com.velnonex.ibis.external.systeminformation;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * One named value of the system information.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SystemInformation", namespace = "velnonex.com/ibis/external/systeminformation")
public class SystemInformation {

	/**
	 * Required by the schema, yet setName stores null without complaint.
	 */
	@XmlAttribute(name = "name", required = true)
	protected String name;
	/**
	 * Optional; stays null when the attribute is absent.
	 */
	@XmlAttribute(name = "value")
	protected String value;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
