/*
 * XML status tokens equal the constant names; fromValue uses valueOf, so unknown names throw
 * IllegalArgumentException and null throws NullPointerException.
 */
package com.velnonex.ibis.external.userGroup;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ProcessStatus")
@XmlEnum
public enum ProcessStatus {

    ERROR,
    WAITING,
    PROCESSING,
    QUEUING,
    SUSPENDING,
    RETRY;

    public String value() {
        return name();
    }

    public static ProcessStatus fromValue(String v) {
        return valueOf(v);
    }

}
