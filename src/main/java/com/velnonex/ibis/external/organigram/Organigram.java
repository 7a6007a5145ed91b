package com.velnonex.ibis.external.organigram;

import com.velnonex.ibis.external.model.AbstractModel;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for Organigram complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Organigram", propOrder = { "orgUnits" })
@XmlRootElement(name = "Organigram")
public class Organigram extends AbstractModel {

    // Unlike the other classes here, this type is named, so it can be referenced. Inherited
    // AbstractModel properties are written before the orgUnit children. orgUnit is lowercase while
    // the root is Organigram.
    @XmlElement(name = "orgUnit")
    protected List<OrgUnit> orgUnits;

    /**
     * Gets the value of the orgUnits property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the orgUnits property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getOrgUnits().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link OrgUnit }
     * 
     * 
     */
    public List<OrgUnit> getOrgUnits() {
        // With no orgUnit children the field stays null until this call creates the list.
        if (orgUnits == null) {
            orgUnits = new ArrayList<OrgUnit>();
        }
        return this.orgUnits;
    }

}
