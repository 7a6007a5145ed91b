package com.velnonex.ibis.external.model;

import com.velnonex.ibis.external.base.Properties;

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
@XmlType(name = "", propOrder = { "properties", "view" })
@XmlRootElement(name = "Connection")
public class Connection {

    // Properties is bound in the base namespace, not this package's namespace. A Properties
    // element without that namespace is not read into this field, and propOrder always writes it
    // before View.
    @XmlElement(name = "Properties", namespace = "velnonex.com/ibis/external/base")
    protected Properties properties;
    // View has no explicit namespace, so it takes this package's qualified default.
    @XmlElement(name = "View")
    protected View view;
    // targetId is a primitive long. If the attribute is missing on read, the field stays 0, and 0
    // is always written out, so absent and 0 cannot be told apart.
    @XmlAttribute(name = "targetId", required = true)
    protected long targetId;
    @XmlAttribute(name = "type", required = true)
    protected String type;
    @XmlAttribute(name = "name")
    protected String name;
    // Unlike targetId, id is boxed: null leaves the attribute out on write, and a missing
    // attribute reads back as null.
    @XmlAttribute(name = "id")
    protected Long id;

    /**
     * Gets the value of the properties property.
     * 
     * @return possible object is {@link Properties }
     * 
     */
    public Properties getProperties() {
        return properties;
    }

    /**
     * Sets the value of the properties property.
     * 
     * @param value
     *            allowed object is {@link Properties }
     * 
     */
    public void setProperties(Properties value) {
        this.properties = value;
    }

    /**
     * Gets the value of the view property.
     * 
     * @return possible object is {@link View }
     * 
     */
    public View getView() {
        return view;
    }

    /**
     * Sets the value of the view property.
     * 
     * @param value
     *            allowed object is {@link View }
     * 
     */
    public void setView(View value) {
        this.view = value;
    }

    /**
     * Gets the value of the targetId property.
     * 
     */
    public long getTargetId() {
        return targetId;
    }

    /**
     * Sets the value of the targetId property.
     * 
     */
    public void setTargetId(long value) {
        this.targetId = value;
    }

    /**
     * Gets the value of the type property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setType(String value) {
        this.type = value;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return possible object is {@link String }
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
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the id property.
     * 
     * @return possible object is {@link Long }
     * 
     */
    public Long getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *            allowed object is {@link Long }
     * 
     */
    public void setId(Long value) {
        this.id = value;
    }

}
