package com.velnonex.ibis.plugins.ldap.core.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ResultCode complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ResultCode">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="code" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="descr" type="{urn:oasis:names:tc:DSML:2:0:core}LDAPResultCode" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResultCode")
public class ResultCode {

    /**
     * A primitive int, so a code that was never set reads as 0 rather than null.
     */
    @XmlAttribute(required = true)
    protected int code;
    /**
     * Optional. It stays null when the descr attribute is absent, so code is the only value always
     * present after a schema-valid read.
     */
    @XmlAttribute
    protected LDAPResultCode descr;

    /**
     * Gets the value of the code property.
     * 
     */
    public int getCode() {
        return code;
    }

    /**
     * Sets the value of the code property.
     * 
     */
    public void setCode(final int value) {
        code = value;
    }

    /**
     * Gets the value of the descr property.
     * 
     * @return
     *         possible object is {@link LDAPResultCode }
     * 
     */
    public LDAPResultCode getDescr() {
        return descr;
    }

    /**
     * Sets the value of the descr property.
     * 
     * @param value
     *            allowed object is {@link LDAPResultCode }
     * 
     */
    public void setDescr(final LDAPResultCode value) {
        descr = value;
    }

}
