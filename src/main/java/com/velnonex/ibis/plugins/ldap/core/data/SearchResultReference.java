/*
 * Binds one DSML continuation reference, a list of URIs, through JAXB field access.
 */
package com.velnonex.ibis.plugins.ldap.core.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SearchResultReference complex type: the URIs of a continuation reference.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SearchResultReference", propOrder = { "ref" })
public class SearchResultReference extends DsmlMessage {

    // Marked required, yet the field stays null until JAXB or getRef() fills it.
    @XmlElement(required = true)
    protected List<String> ref;

    /**
     * Gets the live list of the reference URIs.
     */
    public List<String> getRef() {
        // Lazily created so callers can add URIs to the returned list directly.
        if (ref == null) {
            ref = new ArrayList<String>();
        }
        return this.ref;
    }
}
