/*
 * Holds one owner name and the status type/value items that belong to that owner.
 */
package com.velnonex.ibis.server.rest.metrics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType
public class MapOwnerProcessData {
	private String owner;
	private List<MapProcessStatus> status;

	public List<MapProcessStatus> getStatus() {
		return status;
	}

	public void setStatus(List<MapProcessStatus> status) {
		this.status = status;
	}

	/**
	 * With this annotation on the getter, JAXB writes the owner as an XML attribute rather than as
	 * a child element.
	 */
	@XmlAttribute
	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	/**
	 * Constructor
	 */
	public MapOwnerProcessData() {
		// Starts empty, so marshal can append items through getStatus.
		status = new ArrayList<>();
	}
}
