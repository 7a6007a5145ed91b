/*
 * Groups caches per node under a Nodes root, with one Node element per NodeCachesEntry. The getter
 * returns the live list, so callers can add entries to it directly, and the setter swaps in the
 * given list itself.
 */
package com.velnonex.ibis.server.cluster.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Nodes")
@XmlAccessorType(XmlAccessType.FIELD)
public class NodeCaches {

    @XmlElement(name = "Node")
    private List<NodeCachesEntry> nodeCaches = new ArrayList<NodeCachesEntry>();

    public List<NodeCachesEntry> getNodeCaches() {
        return nodeCaches;
    }

    public void setNodeCaches(List<NodeCachesEntry> nodeCaches) {
        this.nodeCaches = nodeCaches;
    }
}
