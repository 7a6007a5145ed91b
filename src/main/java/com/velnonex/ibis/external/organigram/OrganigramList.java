package com.velnonex.ibis.external.organigram;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "organigrams" })
@XmlRootElement(name = "OrganigramList")
public class OrganigramList {

    // Entries use the element name Organigram, the same as the Organigram root element, in this
    // package's namespace, with no wrapper element.
    @XmlElement(name = "Organigram")
    protected List<Organigram> organigrams;

    /**
     * Gets the value of the organigrams property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the organigrams property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getOrganigrams().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Organigram }
     * 
     * 
     */
    public List<Organigram> getOrganigrams() {
        // With no Organigram children the field stays null. This call creates the list, and an
        // empty list writes nothing.
        if (organigrams == null) {
            organigrams = new ArrayList<Organigram>();
        }
        return this.organigrams;
    }

}
