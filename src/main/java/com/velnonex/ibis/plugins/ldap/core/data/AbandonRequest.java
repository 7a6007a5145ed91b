package com.velnonex.ibis.plugins.ldap.core.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AbandonRequest complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="AbandonRequest">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.dsml.org/DSML}DsmlMessage">
 *       &lt;attribute name="abandonID" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AbandonRequest")
public class AbandonRequest
    extends DsmlMessage
{

    /**
     * With required = true, JAXB still does not reject input where the attribute is missing. In
     * that case getAbandonID returns null.
     */
    @XmlAttribute(required = true)
    protected String abandonID;

    /**
     * Gets the value of the abandonID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAbandonID() {
        // Null when the attribute was absent or never set.
        return abandonID;
    }

    /**
     * Sets the value of the abandonID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAbandonID(String value) {
        this.abandonID = value;
    }

}
