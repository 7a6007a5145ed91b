package com.velnonex.ibis.external.model;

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
@XmlType(name = "", propOrder = { "models" })
@XmlRootElement(name = "ModelList")
public class ModelList {

    // Each entry is a repeated Model child with no wrapper element around them, kept in document
    // order.
    @XmlElement(name = "Model")
    protected List<Model> models;

    /**
     * Gets the value of the models property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the models property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getModels().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link Model }
     * 
     * 
     */
    public List<Model> getModels() {
        // With no Model children the field stays null until this first call. Callers never see
        // null, and an empty list writes no elements.
        if (models == null) {
            models = new ArrayList<Model>();
        }
        return this.models;
    }

}
