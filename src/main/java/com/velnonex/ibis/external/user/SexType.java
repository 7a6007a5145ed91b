/*
 * Maps the two SexType values between their lower-case XML strings and the enum constants.
 */
package com.velnonex.ibis.external.user;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "SexType", namespace = "velnonex.com/ibis/external/user")
@XmlEnum
public enum SexType {

    @XmlEnumValue("male")
    MALE("male"),
    @XmlEnumValue("female")
    FEMALE("female");

    private final String value;

    SexType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matches case-sensitively against the XML string: "female" gives FEMALE, while "Female" or
     * null throws IllegalArgumentException with the input as its message.
     */
    public static SexType fromValue(String v) {
        for (SexType c: SexType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
