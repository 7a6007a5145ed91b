package com.velnonex.ibis.benchmark.report.model;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ClientInfo_Type complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ClientInfo_Type">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="clients" type="{http://www.w3.org/2001/XMLSchema}positiveInteger" />
 *       &lt;attribute name="nettoTime" type="{http://www.w3.org/2001/XMLSchema}positiveInteger" />
 *       &lt;attribute name="runs" type="{http://www.w3.org/2001/XMLSchema}positiveInteger" />
 *       &lt;attribute name="maxTime" type="{http://www.w3.org/2001/XMLSchema}positiveInteger" />
 *       &lt;attribute name="minTime" type="{http://www.w3.org/2001/XMLSchema}positiveInteger" />
 *       &lt;attribute name="avTime" type="{http://www.w3.org/2001/XMLSchema}positiveInteger" />
 *       &lt;attribute name="cpu" type="{http://www.w3.org/2001/XMLSchema}positiveInteger" />
 *       &lt;attribute name="ram" type="{http://www.w3.org/2001/XMLSchema}positiveInteger" />
 *       &lt;attribute name="ramPr" type="{http://www.w3.org/2001/XMLSchema}positiveInteger" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ClientInfo_Type")
public class ClientInfoType {

    /**
     * Every attribute of this type is optional, so each field is null when its attribute is
     * absent. Check for null before any arithmetic.
     */
    @XmlAttribute(name = "clients")
    @XmlSchemaType(name = "positiveInteger")
    protected BigInteger clients;
    @XmlAttribute(name = "nettoTime")
    @XmlSchemaType(name = "positiveInteger")
    protected BigInteger nettoTime;
    /**
     * The schema type positiveInteger means at least 1, but neither the setters nor plain
     * unmarshalling check it, so zero or negative values can get through.
     */
    @XmlAttribute(name = "runs")
    @XmlSchemaType(name = "positiveInteger")
    protected BigInteger runs;
    @XmlAttribute(name = "maxTime")
    @XmlSchemaType(name = "positiveInteger")
    protected BigInteger maxTime;
    @XmlAttribute(name = "minTime")
    @XmlSchemaType(name = "positiveInteger")
    protected BigInteger minTime;
    /**
     * Stored as read and not derived from minTime or maxTime. Nothing here keeps the three values
     * consistent with each other.
     */
    @XmlAttribute(name = "avTime")
    @XmlSchemaType(name = "positiveInteger")
    protected BigInteger avTime;
    @XmlAttribute(name = "cpu")
    @XmlSchemaType(name = "positiveInteger")
    protected BigInteger cpu;
    @XmlAttribute(name = "ram")
    @XmlSchemaType(name = "positiveInteger")
    protected BigInteger ram;
    /**
     * All fields are BigInteger, so large values survive unmarshalling. Narrowing with intValue
     * wraps silently, for example 3000000000 becomes -1294967296; intValueExact throws instead.
     */
    @XmlAttribute(name = "ramPr")
    @XmlSchemaType(name = "positiveInteger")
    protected BigInteger ramPr;

    /**
     * Gets the value of the clients property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getClients() {
        // May return null when the attribute was absent.
        return clients;
    }

    /**
     * Sets the value of the clients property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setClients(BigInteger value) {
        // Accepts any value, including null and non-positive numbers. A null field is left out
        // when the object is marshalled.
        this.clients = value;
    }

    /**
     * Gets the value of the nettoTime property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getNettoTime() {
        return nettoTime;
    }

    /**
     * Sets the value of the nettoTime property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setNettoTime(BigInteger value) {
        this.nettoTime = value;
    }

    /**
     * Gets the value of the runs property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getRuns() {
        return runs;
    }

    /**
     * Sets the value of the runs property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setRuns(BigInteger value) {
        this.runs = value;
    }

    /**
     * Gets the value of the maxTime property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getMaxTime() {
        return maxTime;
    }

    /**
     * Sets the value of the maxTime property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setMaxTime(BigInteger value) {
        this.maxTime = value;
    }

    /**
     * Gets the value of the minTime property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getMinTime() {
        return minTime;
    }

    /**
     * Sets the value of the minTime property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setMinTime(BigInteger value) {
        this.minTime = value;
    }

    /**
     * Gets the value of the avTime property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getAvTime() {
        return avTime;
    }

    /**
     * Sets the value of the avTime property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setAvTime(BigInteger value) {
        this.avTime = value;
    }

    /**
     * Gets the value of the cpu property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getCpu() {
        return cpu;
    }

    /**
     * Sets the value of the cpu property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setCpu(BigInteger value) {
        this.cpu = value;
    }

    /**
     * Gets the value of the ram property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getRam() {
        return ram;
    }

    /**
     * Sets the value of the ram property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setRam(BigInteger value) {
        this.ram = value;
    }

    /**
     * Gets the value of the ramPr property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getRamPr() {
        return ramPr;
    }

    /**
     * Sets the value of the ramPr property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setRamPr(BigInteger value) {
        this.ramPr = value;
    }

}
