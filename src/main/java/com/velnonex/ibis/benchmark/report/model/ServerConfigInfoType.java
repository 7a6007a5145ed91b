package com.velnonex.ibis.benchmark.report.model;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ServerConfigInfo_Type complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ServerConfigInfo_Type">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ServerOSName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="ServerOSVersion" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="ServerOSArch" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="ServerJDKName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="ServerJDKVersion" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="ServerJDKSpec" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="ServerJDKVendor" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="ServerXMX" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="TracingIsActive" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="TracingLevel" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="NumberSchedulerThreads" type="{http://www.w3.org/2001/XMLSchema}positiveInteger"/>
 *         &lt;element name="SchedulerThreadsPriority" type="{http://www.w3.org/2001/XMLSchema}positiveInteger"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServerConfigInfo_Type", propOrder = {

        "serverOSName", "serverOSVersion", "serverOSArch", "serverJDKName", "serverJDKVersion", "serverJDKSpec",
        "serverJDKVendor", "serverXMX", "tracingIsActive", "tracingLevel", "numberSchedulerThreads",
        "schedulerThreadsPriority" })
public class ServerConfigInfoType {

    // Field names must match the entries in propOrder exactly. Renaming a field without updating
    // propOrder makes JAXB context creation fail. required=true shapes the schema, but
    // unmarshalling without validation leaves a missing element as a null field.
    @XmlElement(name = "ServerOSName", required = true)
    protected String serverOSName;
    @XmlElement(name = "ServerOSVersion", required = true)
    protected String serverOSVersion;
    @XmlElement(name = "ServerOSArch", required = true)
    protected String serverOSArch;
    @XmlElement(name = "ServerJDKName", required = true)
    protected String serverJDKName;
    @XmlElement(name = "ServerJDKVersion", required = true)
    protected String serverJDKVersion;
    @XmlElement(name = "ServerJDKSpec", required = true)
    protected String serverJDKSpec;
    @XmlElement(name = "ServerJDKVendor", required = true)
    protected String serverJDKVendor;
    // Kept as free text and never parsed here. Any numeric use has to parse it and handle whatever
    // the string holds.
    @XmlElement(name = "ServerXMX", required = true)
    protected String serverXMX;
    // Primitive boolean: a missing element reads as false and cannot be told apart from an
    // explicit false. A primitive is always written when marshalling, even though required is not
    // set.
    @XmlElement(name = "TracingIsActive")
    protected boolean tracingIsActive;
    @XmlElement(name = "TracingLevel", required = true)
    protected String tracingLevel;
    // positiveInteger is not enforced here, so null, zero or negative counts can reach callers.
    @XmlElement(name = "NumberSchedulerThreads", required = true)
    @XmlSchemaType(name = "positiveInteger")
    protected BigInteger numberSchedulerThreads;
    // Same rules as numberSchedulerThreads: may be null, and its range is not checked.
    @XmlElement(name = "SchedulerThreadsPriority", required = true)
    @XmlSchemaType(name = "positiveInteger")
    protected BigInteger schedulerThreadsPriority;

    /**
     * Gets the value of the serverOSName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getServerOSName() {
        return serverOSName;
    }

    /**
     * Sets the value of the serverOSName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setServerOSName(String value) {
        this.serverOSName = value;
    }

    /**
     * Gets the value of the serverOSVersion property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getServerOSVersion() {
        return serverOSVersion;
    }

    /**
     * Sets the value of the serverOSVersion property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setServerOSVersion(String value) {
        this.serverOSVersion = value;
    }

    /**
     * Gets the value of the serverOSArch property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getServerOSArch() {
        return serverOSArch;
    }

    /**
     * Sets the value of the serverOSArch property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setServerOSArch(String value) {
        this.serverOSArch = value;
    }

    /**
     * Gets the value of the serverJDKName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getServerJDKName() {
        return serverJDKName;
    }

    /**
     * Sets the value of the serverJDKName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setServerJDKName(String value) {
        this.serverJDKName = value;
    }

    /**
     * Gets the value of the serverJDKVersion property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getServerJDKVersion() {
        return serverJDKVersion;
    }

    /**
     * Sets the value of the serverJDKVersion property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setServerJDKVersion(String value) {
        this.serverJDKVersion = value;
    }

    /**
     * Gets the value of the serverJDKSpec property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getServerJDKSpec() {
        return serverJDKSpec;
    }

    /**
     * Sets the value of the serverJDKSpec property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setServerJDKSpec(String value) {
        this.serverJDKSpec = value;
    }

    /**
     * Gets the value of the serverJDKVendor property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getServerJDKVendor() {
        return serverJDKVendor;
    }

    /**
     * Sets the value of the serverJDKVendor property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setServerJDKVendor(String value) {
        this.serverJDKVendor = value;
    }

    /**
     * Gets the value of the serverXMX property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getServerXMX() {
        return serverXMX;
    }

    /**
     * Sets the value of the serverXMX property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setServerXMX(String value) {
        // No format check; whatever string is set is written back unchanged.
        this.serverXMX = value;
    }

    /**
     * Gets the value of the tracingIsActive property.
     * 
     */
    public boolean isTracingIsActive() {
        // The name repeats "Is" because it follows the property name, so bean tools see a property
        // called tracingIsActive. JAXB uses the field and ignores this name.
        return tracingIsActive;
    }

    /**
     * Sets the value of the tracingIsActive property.
     * 
     */
    public void setTracingIsActive(boolean value) {
        // Has no null state; false is the only way to express "unknown".
        this.tracingIsActive = value;
    }

    /**
     * Gets the value of the tracingLevel property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTracingLevel() {
        return tracingLevel;
    }

    /**
     * Sets the value of the tracingLevel property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTracingLevel(String value) {
        this.tracingLevel = value;
    }

    /**
     * Gets the value of the numberSchedulerThreads property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getNumberSchedulerThreads() {
        return numberSchedulerThreads;
    }

    /**
     * Sets the value of the numberSchedulerThreads property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setNumberSchedulerThreads(BigInteger value) {
        // Accepts null and non-positive values without complaint, even though the element is
        // required.
        this.numberSchedulerThreads = value;
    }

    /**
     * Gets the value of the schedulerThreadsPriority property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getSchedulerThreadsPriority() {
        return schedulerThreadsPriority;
    }

    /**
     * Sets the value of the schedulerThreadsPriority property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setSchedulerThreadsPriority(BigInteger value) {
        this.schedulerThreadsPriority = value;
    }

}
