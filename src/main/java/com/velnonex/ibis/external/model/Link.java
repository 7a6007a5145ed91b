package com.velnonex.ibis.external.model;

import com.velnonex.ibis.external.base.ModelType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "Link")
public class Link {

    /**
     * Link binds no elements, only attributes, so it is written as an empty element and needs no
     * propOrder. required = true shapes the schema mapping only; an unmarshaller without a schema
     * set accepts a Link lacking modelName or modelType and leaves them null.
     */
    @XmlAttribute(name = "modelName", required = true)
    protected String modelName;
    @XmlAttribute(name = "modelType", required = true)
    protected ModelType modelType;
    /**
     * fromId, toId and id are boxed, so each is optional. Null omits the attribute on write, and a
     * missing attribute reads as null, never 0.
     */
    @XmlAttribute(name = "fromId")
    protected Long fromId;
    @XmlAttribute(name = "toId")
    protected Long toId;
    @XmlAttribute(name = "id")
    protected Long id;

    /**
     * Gets the value of the modelName property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getModelName() {
        return modelName;
    }

    /**
     * Sets the value of the modelName property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setModelName(String value) {
        this.modelName = value;
    }

    /**
     * Gets the value of the modelType property.
     * 
     * @return possible object is {@link ModelType }
     * 
     */
    public ModelType getModelType() {
        return modelType;
    }

    /**
     * Sets the value of the modelType property.
     * 
     * @param value
     *            allowed object is {@link ModelType }
     * 
     */
    public void setModelType(ModelType value) {
        this.modelType = value;
    }

    /**
     * Gets the value of the fromId property.
     * 
     * @return possible object is {@link Long }
     * 
     */
    public Long getFromId() {
        return fromId;
    }

    /**
     * Sets the value of the fromId property.
     * 
     * @param value
     *            allowed object is {@link Long }
     * 
     */
    public void setFromId(Long value) {
        this.fromId = value;
    }

    /**
     * Gets the value of the toId property.
     * 
     * @return possible object is {@link Long }
     * 
     */
    public Long getToId() {
        return toId;
    }

    /**
     * Sets the value of the toId property.
     * 
     * @param value
     *            allowed object is {@link Long }
     * 
     */
    public void setToId(Long value) {
        this.toId = value;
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
