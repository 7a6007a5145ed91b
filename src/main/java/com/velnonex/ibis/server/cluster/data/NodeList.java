package com.velnonex.ibis.server.cluster.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.experimental.Delegate;

/**
 * The nodes of the cluster. Used as a list; JAXB writes each element as a repeated Node element
 * under the NodeList root.
 */
@XmlRootElement(name = "NodeList")
@XmlAccessorType(XmlAccessType.FIELD)
public class NodeList implements List<Node> {

    @XmlElement(name = "Node")
    @Delegate
    private List<Node> nodes = new ArrayList<Node>();

    /**
     * @return the first node with the given name, or null if there is none
     */
    public Node getByName(String name) {
        for (Node node : nodes) {
            if (node.getNodeName() != null && node.getNodeName().getName().equals(name)) {
                return node;
            }
        }
        return null;
    }
}
