/*
 * Adds two fields to the inherited result. responseName has neither a getter nor a setter here, so
 * only JAXB reads or writes it, while response can also be set by code.
 */
package com.velnonex.ibis.plugins.ldap.core.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ExtendedResponse complex type: an LDAPResult with the optional name and value
 * of the extended operation's response.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExtendedResponse", propOrder = { "responseName", "response" })
public class ExtendedResponse extends LDAPResult {

    protected String responseName;
    protected Object response;

    public Object getResponse() {
        return response;
    }

    public void setResponse(Object value) {
        this.response = value;
    }
}
