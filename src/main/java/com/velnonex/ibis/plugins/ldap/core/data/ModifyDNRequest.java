package com.velnonex.ibis.plugins.ldap.core.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ModifyDNRequest complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ModifyDNRequest">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:oasis:names:tc:DSML:2:0:core}DsmlMessage">
 *       &lt;attribute name="dn" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="newrdn" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="deleteoldrdn" type="{http://www.w3.org/2001/XMLSchema}boolean" default="true" />
 *       &lt;attribute name="newSuperior" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ModifyDNRequest")
public class ModifyDNRequest extends DsmlMessage {

    /**
     * With field access JAXB reads and writes these fields directly, so the getters below,
     * including the defaulting in isDeleteoldrdn, play no part in reading or writing XML.
     */
    @XmlAttribute(required = true)
    protected String dn;
    @XmlAttribute(required = true)
    protected String newrdn;
    /**
     * Kept as a nullable Boolean so an absent attribute stays distinct from an explicit false.
     */
    @XmlAttribute
    protected Boolean deleteoldrdn;
    /**
     * Optional attribute; stays null when absent.
     */
    @XmlAttribute
    protected String newSuperior;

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
    public void setDn(final String value) {
        dn = value;
    }

    /**
     * Gets the value of the newrdn property.
     * 
     * @return
     *         possible object is {@link String }
     * 
     */
    public String getNewrdn() {
        return newrdn;
    }

    /**
     * Sets the value of the newrdn property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setNewrdn(final String value) {
        newrdn = value;
    }

    /**
     * Gets the value of the deleteoldrdn property.
     * 
     * @return
     *         possible object is {@link Boolean }
     * 
     */
    public boolean isDeleteoldrdn() {
        // A missing deleteoldrdn attribute reads as true, matching the schema default. Calling
        // setDeleteoldrdn(null) brings back that default.
        if (deleteoldrdn == null) {
            return true;
        } else {
            return deleteoldrdn;
        }
    }

    /**
     * Sets the value of the deleteoldrdn property.
     * 
     * @param value
     *            allowed object is {@link Boolean }
     * 
     */
    public void setDeleteoldrdn(final Boolean value) {
        deleteoldrdn = value;
    }

    /**
     * Gets the value of the newSuperior property.
     * 
     * @return
     *         possible object is {@link String }
     * 
     */
    public String getNewSuperior() {
        return newSuperior;
    }

    /**
     * Sets the value of the newSuperior property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setNewSuperior(final String value) {
        newSuperior = value;
    }

}
