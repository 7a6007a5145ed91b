/*
 * The fields have getters but no setters, so they are filled only by JAXB. requestValue is typed
 * Object and stays null when the element is absent.
 */
package com.velnonex.ibis.plugins.ldap.core.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ExtendedRequest complex type: the OID of an extended operation and its
 * optional value.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExtendedRequest", propOrder = { "requestName", "requestValue" })
public class ExtendedRequest extends DsmlMessage {

    @XmlElement(required = true)
    protected String requestName;
    protected Object requestValue;

    public String getRequestName() {
        return requestName;
    }

    public Object getRequestValue() {
        return requestValue;
    }
}
