package com.velnonex.ibis.external.systeminformation;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ProcessStatus.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="ProcessStatus">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="ERROR"/>
 *     &lt;enumeration value="WAITING"/>
 *     &lt;enumeration value="PROCESSING"/>
 *     &lt;enumeration value="QUEUING"/>
 *     &lt;enumeration value="SUSPENDING"/>
 *     &lt;enumeration value="RETRY"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "ProcessStatus", namespace = "velnonex.com/ibis/external/base")
@XmlEnum
public enum ProcessStatus {

	ERROR, WAITING, PROCESSING, QUEUING, SUSPENDING, RETRY;

	public String value() {
		return name();
	}

	/**
	 * valueOf is exact and case-sensitive: unknown text throws IllegalArgumentException, and null
	 * throws NullPointerException.
	 */
	public static ProcessStatus fromValue(String v) {
		return valueOf(v);
	}

}
