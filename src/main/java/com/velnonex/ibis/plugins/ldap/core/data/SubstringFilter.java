package com.velnonex.ibis.plugins.ldap.core.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for SubstringFilter complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="SubstringFilter">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="initial" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="any" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="final" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SubstringFilter", propOrder = { "initial", "any", "_final" })
public class SubstringFilter {

    // The propOrder above names the field _final, not the element final. Renaming that field means
    // changing propOrder too. The order initial, any, final follows the schema sequence.
    protected String initial;
    // Zero or more middle substrings, kept in the order given.
    protected List<String> any;
    // final is a Java keyword, so the field is called _final and this annotation maps it back to
    // the element name final.
    @XmlElement(name = "final")
    protected String _final;
    @XmlAttribute(required = true)
    protected String name;

    /**
     * Gets the value of the initial property.
     * 
     * @return
     *         possible object is {@link String }
     * 
     */
    public String getInitial() {
        return initial;
    }

    /**
     * Sets the value of the initial property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setInitial(final String value) {
        initial = value;
    }

    /**
     * Gets the value of the any property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will be
     * present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the any property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getAny().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getAny() {
        // Created on first access so callers never get null. An absent any element and an empty
        // list look the same here.
        if (any == null) {
            any = new ArrayList<String>();
        }
        return this.any;
    }

    /**
     * Gets the value of the final property.
     * 
     * @return
     *         possible object is {@link String }
     * 
     */
    public String getFinal() {
        return _final;
    }

    /**
     * Sets the value of the final property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setFinal(final String value) {
        _final = value;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return
     *         possible object is {@link String }
     * 
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setName(final String value) {
        name = value;
    }

}
