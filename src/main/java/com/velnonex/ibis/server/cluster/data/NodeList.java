/*
 * A JAXB-mapped list of cluster nodes that also behaves as a modifiable java.util.List.
 * AbstractList builds iteration, contains, addAll and the rest on the five overridden methods. All
 * five work on the single nodes field, so JAXB and list callers see the same data.
 */
package com.velnonex.ibis.server.cluster.data;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The nodes of the cluster. Used as a list; JAXB writes each element as a repeated Node element
 * under the NodeList root.
 */
@XmlRootElement(name = "NodeList")
@XmlAccessorType(XmlAccessType.FIELD)
public class NodeList extends AbstractList<Node> {

    /**
     * A new NodeList starts with an empty ArrayList, never null.
     */
    @XmlElement(name = "Node")
    private List<Node> nodes = new ArrayList<Node>();

    @Override
    public Node get(int index) {
        return nodes.get(index);
    }

    @Override
    public int size() {
        return nodes.size();
    }

    @Override
    public Node set(int index, Node element) {
        return nodes.set(index, element);
    }

    @Override
    public void add(int index, Node element) {
        nodes.add(index, element);
    }

    @Override
    public Node remove(int index) {
        return nodes.remove(index);
    }

    /**
     * @return the first node with the given name, or null if there is none
     */
    public Node getByName(String name) {
        for (Node node : nodes) {
            // Nodes without a NodeName are skipped, and the compare is case-sensitive. A null
            // argument matches nothing, since equals(null) is false.
            if (node.getNodeName() != null && node.getNodeName().getName().equals(name)) {
                return node;
            }
        }
        return null;
    }
}
