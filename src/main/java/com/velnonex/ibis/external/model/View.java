package com.velnonex.ibis.external.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "views" })
@XmlRootElement(name = "View")
public class View {

    // Child elements share the name View with the root, so views nest to any depth. Each nesting
    // level is read into a new View.
    @XmlElement(name = "View")
    protected List<View> views;
    // x and y are boxed. Null omits the attribute on write, and a missing attribute reads as null,
    // not 0.
    @XmlAttribute(name = "x")
    protected Long x;
    @XmlAttribute(name = "y")
    protected Long y;

    /**
     * Gets the value of the views property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the views property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getViews().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link View }
     * 
     * 
     */
    public List<View> getViews() {
        // Lazy creation keeps null from callers. An empty list still writes no child View
        // elements.
        if (views == null) {
            views = new ArrayList<View>();
        }
        return this.views;
    }

    /**
     * Gets the value of the x property.
     * 
     * @return possible object is {@link Long }
     * 
     */
    public Long getX() {
        return x;
    }

    /**
     * Sets the value of the x property.
     * 
     * @param value
     *            allowed object is {@link Long }
     * 
     */
    public void setX(Long value) {
        this.x = value;
    }

    /**
     * Gets the value of the y property.
     * 
     * @return possible object is {@link Long }
     * 
     */
    public Long getY() {
        return y;
    }

    /**
     * Sets the value of the y property.
     * 
     * @param value
     *            allowed object is {@link Long }
     * 
     */
    public void setY(Long value) {
        this.y = value;
    }

}
