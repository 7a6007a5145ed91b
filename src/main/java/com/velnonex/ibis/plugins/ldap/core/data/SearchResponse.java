/*
 * Binds a DSML search response through JAXB field access: zero or more entries, zero or more
 * continuation references, then the required final result. The requestID attribute is kept so the
 * response can be matched to its request.
 */
package com.velnonex.ibis.plugins.ldap.core.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SearchResponse complex type: the found entries and references, then the
 * result of the search.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SearchResponse", propOrder = { "searchResultEntry", "searchResultReference", "searchResultDone" })
public class SearchResponse {

    // The entry list is null until JAXB or the lazy getter creates it.
    protected List<SearchResultEntry> searchResultEntry;
    protected List<SearchResultReference> searchResultReference;
    // The final LDAPResult; the schema requires it after all entries and references.
    @XmlElement(required = true)
    protected LDAPResult searchResultDone;
    @XmlAttribute
    protected String requestID;

    /**
     * Gets the live list of the entries.
     */
    public List<SearchResultEntry> getSearchResultEntry() {
        // Created on the first call so callers can add entries straight to the returned list.
        // Until then the field may be null, which happens when JAXB found no entries.
        if (searchResultEntry == null) {
            searchResultEntry = new ArrayList<SearchResultEntry>();
        }
        return this.searchResultEntry;
    }

    public void setSearchResultDone(LDAPResult value) {
        this.searchResultDone = value;
    }

    public String getRequestID() {
        return requestID;
    }

    public void setRequestID(String value) {
        this.requestID = value;
    }
}
