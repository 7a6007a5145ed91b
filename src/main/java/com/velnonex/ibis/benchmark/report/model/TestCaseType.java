package com.velnonex.ibis.benchmark.report.model;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for TestCase_Type complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="TestCase_Type">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ClientInfo" type="ClientInfo_Type" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *       &lt;attribute name="runtimeMinutes" type="{http://www.w3.org/2001/XMLSchema}positiveInteger" />
 *       &lt;attribute name="asynchronousRuntimeMinutes" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="name" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TestCase_Type", propOrder = {

        "clientInfo" })
public class TestCaseType {

    // ClientInfo elements are kept in document order. Duplicates are neither detected nor merged.
    @XmlElement(name = "ClientInfo", required = true)
    protected List<ClientInfoType> clientInfo;
    // Unlike asynchronousRuntimeMinutes, this is numeric. It may be null when absent, and its
    // positiveInteger range is not enforced.
    @XmlAttribute(name = "runtimeMinutes")
    @XmlSchemaType(name = "positiveInteger")
    protected BigInteger runtimeMinutes;
    // A plain string, unlike runtimeMinutes. Numeric use has to parse it and cope with empty or
    // non-numeric text.
    @XmlAttribute(name = "asynchronousRuntimeMinutes")
    protected String asynchronousRuntimeMinutes;
    // Optional and not checked for uniqueness, so it can be null or repeated across test cases. It
    // is not reliable as a lookup key.
    @XmlAttribute(name = "name")
    protected String name;

    /**
     * Gets the value of the clientInfo property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the clientInfo property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     *    getClientInfo().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link ClientInfoType }
     * 
     * 
     */
    public List<ClientInfoType> getClientInfo() {
        // Lazy creation means callers always get a list, which is empty when no ClientInfo was
        // present.
        if (clientInfo == null) {
            clientInfo = new ArrayList<ClientInfoType>();
        }
        // Returns the live list, not a copy.
        return this.clientInfo;
    }

    /**
     * Gets the value of the runtimeMinutes property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getRuntimeMinutes() {
        return runtimeMinutes;
    }

    /**
     * Sets the value of the runtimeMinutes property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setRuntimeMinutes(BigInteger value) {
        this.runtimeMinutes = value;
    }

    /**
     * Gets the value of the asynchronousRuntimeMinutes property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAsynchronousRuntimeMinutes() {
        return asynchronousRuntimeMinutes;
    }

    /**
     * Sets the value of the asynchronousRuntimeMinutes property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAsynchronousRuntimeMinutes(String value) {
        this.asynchronousRuntimeMinutes = value;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

}
