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
 * Java class for ServerTest_Type complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ServerTest_Type">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ServerInfo" type="ServerInfo_Type"/>
 *         &lt;element name="TestCase" type="TestCase_Type" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *       &lt;attribute name="testTimeStamp" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="host" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="port" type="{http://www.w3.org/2001/XMLSchema}positiveInteger" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServerTest_Type", propOrder = {

        "serverInfo", "testCase" })
public class ServerTestType {

    @XmlElement(name = "ServerInfo", required = true)
    protected ServerInfoType serverInfo;
    // Repeated TestCase elements unmarshal into this list in document order.
    @XmlElement(name = "TestCase", required = true)
    protected List<TestCaseType> testCase;
    // xs:long maps to the wrapper Long because the attribute is optional. It is null when absent,
    // and unboxing it into a long then throws NullPointerException.
    @XmlAttribute(name = "testTimeStamp")
    protected Long testTimeStamp;
    @XmlAttribute(name = "host")
    protected String host;
    // positiveInteger is not checked, and nothing limits the value to a valid port range. Narrow
    // it with care.
    @XmlAttribute(name = "port")
    @XmlSchemaType(name = "positiveInteger")
    protected BigInteger port;

    /**
     * Gets the value of the serverInfo property.
     * 
     * @return
     *     possible object is
     *     {@link ServerInfoType }
     *     
     */
    public ServerInfoType getServerInfo() {
        return serverInfo;
    }

    /**
     * Sets the value of the serverInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link ServerInfoType }
     *     
     */
    public void setServerInfo(ServerInfoType value) {
        this.serverInfo = value;
    }

    /**
     * Gets the value of the testCase property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the testCase property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     *    getTestCase().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link TestCaseType }
     * 
     * 
     */
    public List<TestCaseType> getTestCase() {
        // Created lazily, so a ServerTest without TestCase elements gives an empty list instead of
        // null.
        if (testCase == null) {
            testCase = new ArrayList<TestCaseType>();
        }
        // Live list: changes made by callers show up in this object and in marshalled output.
        return this.testCase;
    }

    /**
     * Gets the value of the testTimeStamp property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getTestTimeStamp() {
        return testTimeStamp;
    }

    /**
     * Sets the value of the testTimeStamp property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setTestTimeStamp(Long value) {
        // Null removes the attribute from marshalled output.
        this.testTimeStamp = value;
    }

    /**
     * Gets the value of the host property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getHost() {
        return host;
    }

    /**
     * Sets the value of the host property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHost(String value) {
        this.host = value;
    }

    /**
     * Gets the value of the port property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getPort() {
        return port;
    }

    /**
     * Sets the value of the port property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setPort(BigInteger value) {
        this.port = value;
    }

}
