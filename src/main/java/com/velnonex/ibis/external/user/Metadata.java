package com.velnonex.ibis.external.user;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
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
 *         &lt;element ref="{velnonex.com/ibis/external/base}Property" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute ref="{velnonex.com/ibis/external/base}version"/>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 	<Metadata> <Property>
	<Key>batch</Key>
	<Type>string</Type> <Value>12345</Value>
 </Property> <Property>
	<Key>batch_type</Key>
	<Type>int</Type> <Value>0</Value>
 </Property> <Property>
    <PropertyList>
       <Property>
	    <Key>gln</Key>
	    <Type>number</Type> <Value>123</Value>
       </Property>
       <Property>
	    <Key>country</Key>
	    <Type>string</Type> <Value>Germany</Value>
       </Property>
    </PropertyList>
 </Property> </Metadata>
		   
 * 
 * <p>Class representing optional properties associated with the Node
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "property"
})
@XmlRootElement(name = "Metadata", namespace = "velnonex.com/ibis/external/base")
public class Metadata {

    // With FIELD access, JAXB reads and writes this field directly, not through getProperty(). The
    // field is null until a Property element is unmarshalled or getProperty() is called. Property
    // elements are qualified in the base namespace.
    @XmlElement(name = "Property", namespace = "velnonex.com/ibis/external/base")
    protected List<Property> property;
    // Optional attribute, qualified in the base namespace rather than left unqualified. It stays
    // null when the attribute is absent.
    @XmlAttribute(name = "version", namespace = "velnonex.com/ibis/external/base")
    protected String version;

    /**
     * Gets the value of the property property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the property property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getProperty().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Property }
     * 
     * 
     */
    public List<Property> getProperty() {
	// Created lazily so callers never get null. An untouched Metadata and one with an empty list
	// both marshal with no Property elements.
	if (property == null) {
	    property = new ArrayList<Property>();
	}
	// The live list, not a copy. Adding or removing here changes what is marshalled, which is why
	// there is no setter.
	return this.property;
    }

    /**
     * Gets the value of the version property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVersion() {
	return version;
    }

    /**
     * Sets the value of the version property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVersion(String value) {
	this.version = value;
    }

}
