/*
 * Maps a Node of a model for JAXB: its attributes are id, parentId, name and required type. Its
 * child elements come in the propOrder sequence: translations, comments, properties, metadata,
 * connections, links and view. Translations, comments and properties use the base namespace, while
 * connections, links and view use this package's namespace. List children are created lazily and
 * returned live, while single children are plain fields that stay null when absent.
 */
package com.velnonex.ibis.external.model;

import com.velnonex.ibis.external.base.Comment;
import com.velnonex.ibis.external.base.I18N;
import com.velnonex.ibis.external.base.Metadata;
import com.velnonex.ibis.external.base.Properties;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A node (module) of a model with its properties, connections and links.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "i18NS", "comments", "properties", "metadata", "connections", "links", "view" })
@XmlRootElement(name = "Node")
public class Node {

    // Holds the name in several languages, one I18n element per language.
    @XmlElement(name = "I18n", namespace = "velnonex.com/ibis/external/base")
    protected List<I18N> i18NS;
    @XmlElement(name = "Comment", namespace = "velnonex.com/ibis/external/base")
    protected List<Comment> comments;
    // A single optional element, so getProperties returns null when the XML has none.
    @XmlElement(name = "Properties", namespace = "velnonex.com/ibis/external/base")
    protected Properties properties;
    @XmlElement(name = "Metadata", namespace = "velnonex.com/ibis/external/base")
    protected Metadata metadata;
    @XmlElement(name = "Connection")
    protected List<Connection> connections;
    @XmlElement(name = "Link")
    protected List<Link> links;
    @XmlElement(name = "View")
    protected View view;
    // Long rather than long, so a missing id or parentId stays null instead of 0.
    @XmlAttribute(name = "id")
    protected Long id;
    @XmlAttribute(name = "parentId")
    protected Long parentId;
    @XmlAttribute(name = "name")
    protected String name;
    // Required in the XML mapping; the name attribute is optional.
    @XmlAttribute(name = "type", required = true)
    protected String type;

    // Created on first use and returned live, like the other list getters here; these lists have
    // no setters.
    public List<I18N> getI18NS() {
        if (i18NS == null) {
            i18NS = new ArrayList<I18N>();
        }
        return this.i18NS;
    }

    public List<Comment> getComments() {
        if (comments == null) {
            comments = new ArrayList<Comment>();
        }
        return this.comments;
    }

    // May be null; it is set only by unmarshalling or by setProperties.
    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties value) {
        this.properties = value;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public void setMetadata(Metadata value) {
        this.metadata = value;
    }

    public List<Connection> getConnections() {
        if (connections == null) {
            connections = new ArrayList<Connection>();
        }
        return this.connections;
    }

    public List<Link> getLinks() {
        if (links == null) {
            links = new ArrayList<Link>();
        }
        return this.links;
    }

    // A single optional View element, null when absent.
    public View getView() {
        return view;
    }

    public void setView(View value) {
        this.view = value;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long value) {
        this.id = value;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long value) {
        this.parentId = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }
}
