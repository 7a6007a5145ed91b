/*
 * Holds what every model element shares for JAXB: the name, type, group and version attributes and
 * a list of base-namespace Comment elements. Model extends it, and @XmlSeeAlso makes Model known
 * to a context built from this class.
 */
package com.velnonex.ibis.external.model;

import com.velnonex.ibis.external.base.Comment;
import com.velnonex.ibis.external.base.ModelType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * What all models share: name, type, group, version and comments.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AbstractModel", propOrder = { "comments" })
@XmlSeeAlso({ Model.class })
public class AbstractModel {

    // Comment elements are read from and written to the base namespace, not this package's
    // namespace.
    @XmlElement(name = "Comment", namespace = "velnonex.com/ibis/external/base")
    protected List<Comment> comments;
    @XmlAttribute(name = "name", required = true)
    protected String name;
    // Converted through the ModelType enum, so only its listed strings map to a constant.
    @XmlAttribute(name = "type")
    protected ModelType type;
    @XmlAttribute(name = "group")
    protected String group;
    @XmlAttribute(name = "version")
    protected String version;

    // Created on first use and returned live; comments are added through this list, there is no
    // setter.
    public List<Comment> getComments() {
        if (comments == null) {
            comments = new ArrayList<Comment>();
        }
        return this.comments;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public ModelType getType() {
        return type;
    }

    public void setType(ModelType value) {
        this.type = value;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String value) {
        this.group = value;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String value) {
        this.version = value;
    }
}
