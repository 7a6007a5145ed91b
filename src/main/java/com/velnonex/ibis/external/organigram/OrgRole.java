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
@XmlType(name = "", propOrder = { "orgPersons" })
@XmlRootElement(name = "orgRole")
public class OrgRole {

    // A role's persons are repeated orgPerson children; element names are case-sensitive.
    // OrgPerson binds no fields, so each is an empty element and reads back as a bare object.
    @XmlElement(name = "orgPerson")
    protected List<OrgPerson> orgPersons;

    /**
     * Gets the value of the orgPersons property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the orgPersons property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getOrgPersons().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link OrgPerson }
     * 
     * 
     */
    public List<OrgPerson> getOrgPersons() {
        // With no orgPerson children the field stays null until this call.
        if (orgPersons == null) {
            orgPersons = new ArrayList<OrgPerson>();
        }
        return this.orgPersons;
    }

}
