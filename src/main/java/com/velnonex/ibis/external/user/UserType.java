package com.velnonex.ibis.external.user;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for UserType.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="UserType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="ProcessUser"/>
 *     &lt;enumeration value="ProcessEngineUser"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "UserType", namespace = "velnonex.com/ibis/external/user")
@XmlEnum
public enum UserType {


    @XmlEnumValue("ProcessUser")
    PROCESS_USER("ProcessUser"),
    @XmlEnumValue("ProcessEngineUser")
    PROCESS_ENGINE_USER("ProcessEngineUser");
    /**
     * Holds "ProcessUser" or "ProcessEngineUser", which differ from the constant names. valueOf
     * cannot parse the XML form; use fromValue.
     */
    private final String value;

    UserType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Exact, case-sensitive match. Null or any other string throws IllegalArgumentException
     * carrying the input as the message.
     */
    public static UserType fromValue(String v) {
        for (UserType c: UserType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
