/*
 * A model with its Node elements in order; the name, type and comment data come from
 * AbstractModel.
 */
package com.velnonex.ibis.external.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A model (diagram) with its nodes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "nodes" })
@XmlRootElement(name = "Model")
public class Model extends AbstractModel {

    // Created on first use by getNodes, which returns the live list used to add nodes.
    @XmlElement(name = "Node")
    protected List<Node> nodes;

    public List<Node> getNodes() {
        if (nodes == null) {
            nodes = new ArrayList<Node>();
        }
        return this.nodes;
    }
}
