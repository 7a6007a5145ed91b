package com.velnonex.ibis.plugins.ldap.core.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for SearchRequest complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="SearchRequest">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:oasis:names:tc:DSML:2:0:core}DsmlMessage">
 *       &lt;sequence>
 *         &lt;element ref="{urn:oasis:names:tc:DSML:2:0:core}filter"/>
 *         &lt;element ref="{urn:oasis:names:tc:DSML:2:0:core}attributes" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="dn" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="scope" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="derefAliases" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="sizeLimit" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="pageSize" type="{http://www.w3.org/2001/XMLSchema}integer" />
 *       &lt;attribute name="timeLimit" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="typesOnly" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SearchRequest", propOrder = { "filter", "attributes" })
public class SearchRequest extends DsmlMessage {

    // The propOrder above must list filter before attributes to follow the schema sequence.
    @XmlElement(required = true)
    protected Filter filter;

    // Optional element; null when the request carries no attributes element.
    protected AttributeDescriptions attributes;
    @XmlAttribute(required = true)
    protected String dn;
    @XmlAttribute(required = true)
    protected String scope;
    @XmlAttribute(required = true)
    protected String derefAliases;
    // The limits and flags are nullable wrappers so absent attributes stay null; the getters below
    // turn null into defaults.
    @XmlAttribute
    protected Long sizeLimit;
    @XmlAttribute
    protected Integer pageSize;
    @XmlAttribute
    protected Long timeLimit;
    @XmlAttribute
    protected Boolean typesOnly;

    /**
     * Gets the value of the filter property.
     * 
     * @return
     *         possible object is {@link Filter }
     * 
     */
    public Filter getFilter() {
        return filter;
    }

    /**
     * Sets the value of the filter property.
     * 
     * @param value
     *            allowed object is {@link Filter }
     * 
     */
    public void setFilter(Filter value) {
        this.filter = value;
    }

    /**
     * Gets the value of the attributes property.
     * 
     * @return
     *         possible object is {@link AttributeDescriptions }
     * 
     */
    public AttributeDescriptions getAttributes() {
        return attributes;
    }

    /**
     * Sets the value of the attributes property.
     * 
     * @param value
     *            allowed object is {@link AttributeDescriptions }
     * 
     */
    public void setAttributes(AttributeDescriptions value) {
        this.attributes = value;
    }

    /**
     * Gets the value of the dn property.
     * 
     * @return
     *         possible object is {@link String }
     * 
     */
    public String getDn() {
        return dn;
    }

    /**
     * Sets the value of the dn property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setDn(String value) {
        this.dn = value;
    }

    /**
     * Gets the value of the scope property.
     * 
     * @return
     *         possible object is {@link String }
     * 
     */
    public String getScope() {
        return scope;
    }

    /**
     * Sets the value of the scope property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setScope(String value) {
        this.scope = value;
    }

    /**
     * Gets the value of the derefAliases property.
     * 
     * @return
     *         possible object is {@link String }
     * 
     */
    public String getDerefAliases() {
        return derefAliases;
    }

    /**
     * Sets the value of the derefAliases property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setDerefAliases(String value) {
        this.derefAliases = value;
    }

    /**
     * Gets the value of the sizeLimit property.
     * 
     * @return
     *         possible object is {@link Long }
     * 
     */
    public long getSizeLimit() {
        // Null and negative values both read as 0, so a size limit of -5 and an unset one give the
        // same result. Any positive value passes through unchanged.
        if (sizeLimit == null) {
            return 0;
        } else if (sizeLimit < 0) {
            return 0;
        } else {
            return sizeLimit;
        }
    }

    /**
     * Sets the value of the sizeLimit property.
     * 
     * @param value
     *            allowed object is {@link Long }
     * 
     */
    public void setSizeLimit(Long value) {
        // Passing null or a negative value here makes getSizeLimit return 0.
        this.sizeLimit = value;
    }

    /**
     * Gets the value of the pageSize property.
     * 
     * @return
     *         possible object is {@link Integer }
     * 
     */
    public Integer getPageSize() {
        // Unlike the other limits, an unset page size comes back as null, not 0. Callers must
        // check for null before unboxing.
        if (pageSize == null) {
            return null;
        } else {
            return pageSize;
        }
    }

    /**
     * Sets the value of the pageSize property.
     *
     */
    public void setPageSize(int value) {
        // Takes a primitive int, so once a page size is set this setter cannot clear it back to
        // null.
        this.pageSize = value;
    }

    /**
     * Gets the value of the timeLimit property.
     * 
     * @return
     *         possible object is {@link Long }
     * 
     */
    public long getTimeLimit() {
        // Same clamping as getSizeLimit: null or negative becomes 0, for example -1 reads as 0.
        if (timeLimit == null) {
            return 0L;
        } else if (timeLimit < 0) {
            return 0;
        } else {
            return timeLimit;
        }
    }

    /**
     * Sets the value of the timeLimit property.
     * 
     * @param value
     *            allowed object is {@link Long }
     * 
     */
    public void setTimeLimit(Long value) {
        this.timeLimit = value;
    }

    /**
     * Gets the value of the typesOnly property.
     * 
     * @return
     *         possible object is {@link Boolean }
     * 
     */
    public boolean isTypesOnly() {
        // An absent typesOnly attribute reads as false.
        if (typesOnly == null) {
            return false;
        } else {
            return typesOnly;
        }
    }

    /**
     * Sets the value of the typesOnly property.
     * 
     * @param value
     *            allowed object is {@link Boolean }
     * 
     */
    public void setTypesOnly(Boolean value) {
        this.typesOnly = value;
    }

}
