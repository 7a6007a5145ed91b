/*
 * JAXB type pairing a status name with a count. The value is an Integer, so it stays null when
 * unset, unlike the primitive counters elsewhere in the metrics.
 */
package com.velnonex.ibis.server.rest.metrics;

import javax.xml.bind.annotation.XmlType;

/**
 * The number of processes of one owner in one status (type), e.g. "Queued" and 3.
 */
@XmlType
public class MapProcessStatus {
	private String type;
	private Integer value;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Integer getValue() {
		return value;
	}

	public void setValue(Integer value) {
		this.value = value;
	}
}
