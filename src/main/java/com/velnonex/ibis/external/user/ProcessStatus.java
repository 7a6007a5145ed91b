package com.velnonex.ibis.external.user;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ProcessStatus.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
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

    ERROR,
    WAITING,
    PROCESSING,
    QUEUING,
    SUSPENDING,
    RETRY;

    /**
     * The constant names are the schema strings themselves, so name() serves as the XML value.
     * Renaming a constant changes the XML it reads and writes.
     */
    public String value() {
        return name();
    }

    public static ProcessStatus fromValue(String v) {
        // Enum.valueOf matches case-sensitively. Unknown strings throw IllegalArgumentException,
        // and null throws NullPointerException, unlike the loop-based fromValue of the other
        // enums.
        return valueOf(v);
    }

}
