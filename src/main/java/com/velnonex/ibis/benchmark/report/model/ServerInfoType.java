package com.velnonex.ibis.benchmark.report.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ServerInfo_Type complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ServerInfo_Type">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ISVersion" type="ISVersion_Type"/>
 *         &lt;element name="ServerCoreCount" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="ServerConfigInfo" type="ServerConfigInfo_Type"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServerInfo_Type", propOrder = {

        "isVersion", "serverCoreCount", "serverConfigInfo" })
public class ServerInfoType {

    // JAXB binds through this field, so the getISVersion and setISVersion names do not have to
    // match its name.
    @XmlElement(name = "ISVersion", required = true)
    protected ISVersionType isVersion;
    // Kept as a string, not a number. Callers that need a count must parse it and handle text that
    // is not a number.
    @XmlElement(name = "ServerCoreCount", required = true)
    protected String serverCoreCount;
    // A missing nested element leaves this null. Read it with a null check before going deeper.
    @XmlElement(name = "ServerConfigInfo", required = true)
    protected ServerConfigInfoType serverConfigInfo;

    /**
     * Gets the value of the isVersion property.
     * 
     * @return
     *     possible object is
     *     {@link ISVersionType }
     *     
     */
    public ISVersionType getISVersion() {
        // May return null when the element was absent from the input.
        return isVersion;
    }

    /**
     * Sets the value of the isVersion property.
     * 
     * @param value
     *     allowed object is
     *     {@link ISVersionType }
     *     
     */
    public void setISVersion(ISVersionType value) {
        this.isVersion = value;
    }

    /**
     * Gets the value of the serverCoreCount property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getServerCoreCount() {
        return serverCoreCount;
    }

    /**
     * Sets the value of the serverCoreCount property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setServerCoreCount(String value) {
        this.serverCoreCount = value;
    }

    /**
     * Gets the value of the serverConfigInfo property.
     * 
     * @return
     *     possible object is
     *     {@link ServerConfigInfoType }
     *     
     */
    public ServerConfigInfoType getServerConfigInfo() {
        return serverConfigInfo;
    }

    /**
     * Sets the value of the serverConfigInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link ServerConfigInfoType }
     *     
     */
    public void setServerConfigInfo(ServerConfigInfoType value) {
        this.serverConfigInfo = value;
    }

}
