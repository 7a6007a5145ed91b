package com.velnonex.ibis.benchmark.report.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ServerTest" type="ServerTest_Type" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "serverTest"
})
@XmlRootElement(name = "BenchmarkReport")
public class BenchmarkReport {

    // With field access JAXB reads and writes this list directly. The list stays null until the
    // getter or the unmarshaller fills it, so read it only through getServerTest.
    @XmlElement(name = "ServerTest", required = true)
    protected List<ServerTestType> serverTest;

    /**
     * Gets the value of the serverTest property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the serverTest property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getServerTest().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ServerTestType }
     * 
     * 
     */
    public List<ServerTestType> getServerTest() {
        // Created on first access, so a report without ServerTest elements gives an empty list and
        // never null.
        if (serverTest == null) {
            serverTest = new ArrayList<ServerTestType>();
        }
        // Returns the live list: whatever callers add or remove becomes part of this report and of
        // any later marshalling.
        return this.serverTest;
    }

}
