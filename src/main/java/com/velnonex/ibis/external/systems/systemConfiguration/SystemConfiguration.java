package com.velnonex.ibis.external.systems.systemConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *     Root element for system's configuration
 * 
 * 
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="configElem" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"configElem"})
@XmlRootElement(name = "SystemConfiguration", namespace = "velnonex.com/ibis/external/systems/systemConfiguration")
public class SystemConfiguration {

    // The empty namespace overrides the package default, so the configElem children are
    // unqualified. Their root, SystemConfiguration, sits in the systemConfiguration namespace
    // instead. The element name is taken from the field name.
    @XmlElement(namespace = "")
    protected List<ConfigElem> configElem;

    /**
     * Gets the value of the configElem property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the configElem property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getConfigElem().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ConfigElem }
     * 
     * 
     */
    public List<ConfigElem> getConfigElem() {
        // The list is created on first call, so the getter never returns null. An empty list
        // marshals as a root element with no children.
        if (configElem == null) {
            configElem = new ArrayList<ConfigElem>();
        }
        return this.configElem;
    }


    /**
     * The type of the configured system; the configurations of the known systems name their own.
     */
    @XmlAttribute(name = "type")
    protected String type;

    public String getType() {
        return type;
    }

    /**
     * Adds the entries every configuration of this system type needs (the generic configuration
     * needs none).
     *
     * @return the entries by key
     */
    public HashMap<String, ConfigElem> addDefaultElements() {
        HashMap<String, ConfigElem> elements = new HashMap<String, ConfigElem>();
        for (ConfigElem ce : getConfigElem()) {
            elements.put(ce.getKey(), ce);
        }
        return elements;
    }
}
