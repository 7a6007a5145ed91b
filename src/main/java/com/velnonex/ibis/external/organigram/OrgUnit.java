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
@XmlType(name = "", propOrder = { "orgRoles", "orgPersons" })
@XmlRootElement(name = "orgUnit")
public class OrgUnit {

    // On write, propOrder puts all orgRole children before all direct orgPerson children.
    @XmlElement(name = "orgRole")
    protected List<OrgRole> orgRoles;
    // Persons may sit directly under a unit as well as inside its roles. The two lists are
    // separate, and nothing here keeps them consistent.
    @XmlElement(name = "orgPerson")
    protected List<OrgPerson> orgPersons;

    /**
     * Gets the value of the orgRoles property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the orgRoles property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getOrgRoles().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link OrgRole }
     * 
     * 
     */
    public List<OrgRole> getOrgRoles() {
        // Each list is created on its own first access. Getting orgRoles does not create
        // orgPersons, and an empty list writes no elements.
        if (orgRoles == null) {
            orgRoles = new ArrayList<OrgRole>();
        }
        return this.orgRoles;
    }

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
        if (orgPersons == null) {
            orgPersons = new ArrayList<OrgPerson>();
        }
        return this.orgPersons;
    }

}
