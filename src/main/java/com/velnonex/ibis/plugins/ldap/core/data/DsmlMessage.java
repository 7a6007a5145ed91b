package com.velnonex.ibis.plugins.ldap.core.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DsmlMessage complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="DsmlMessage">
 *   &lt;complexContent>
 *     &lt;sequence>
 *       &lt;element ref="{http://www.dsml.org/DSML}control" maxOccurs="unbounded" minOccurs="0"/>
 *     &lt;/sequence>
 *     &lt;attribute name="requestID" type="{http://www.w3.org/2001/XMLSchema}string" />
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DsmlMessage", propOrder = {
    "control"
})
@XmlSeeAlso({
    // A JAXB context built from DsmlMessage learns its subclasses only through this list. A new
    // subclass must be added here to be bound.
    ModifyDNRequest.class,
    ModifyRequest.class,
    AddRequest.class,
    AuthRequest.class,
    SearchRequest.class,
    ExtendedRequest.class,
    SearchResultReference.class,
    AbandonRequest.class,
    DelRequest.class,
    LDAPResult.class,
    SearchResultEntry.class,
    CompareRequest.class
})
public class DsmlMessage {

    // This list is inherited by every request and result type, and is written before any subclass
    // content.
    protected List<Control> control;
    @XmlAttribute
    protected String requestID;

    /**
     * Gets the value of the control property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the control property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getControl().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Control }
     * 
     * 
     */
    public List<Control> getControl() {
        if (control == null) {
            control = new ArrayList<Control>();
        }
        return this.control;
    }

    /**
     * Gets the value of the requestID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRequestID() {
        return requestID;
    }

    /**
     * Sets the value of the requestID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRequestID(String value) {
        this.requestID = value;
    }

    // Output is the XmlType name with no instance data. For example, an AddRequest prints
    // "AddRequest".
    @Override
    public String toString() {
        // XmlType is not inherited. A subclass without its own annotation therefore gets null here
        // and falls back to Object.toString.
        XmlType xmlTypeClass = getClass().getAnnotation(XmlType.class);
        if (xmlTypeClass == null) {
            return super.toString();
        }
        return xmlTypeClass.name();
    }
}
