/*
 * Binds the NodeList root element to a list of Node entries, one for each Node child element, kept
 * in document order.
 */
package com.velnonex.ibis.external.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "nodes" })
@XmlRootElement(name = "NodeList")
public class NodeList {

    @XmlElement(name = "Node")
    protected List<Node> nodes;

    // Creates the list on first call, so it never returns null; callers add entries through the
    // returned live list.
    public List<Node> getNodes() {
        if (nodes == null) {
            nodes = new ArrayList<Node>();
        }
        return this.nodes;
    }
}
