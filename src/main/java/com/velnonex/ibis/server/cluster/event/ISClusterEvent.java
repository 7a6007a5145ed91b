/*
 * Immutable event handed to cluster listeners, carrying the name of the node it concerns; a null
 * name is rejected with IllegalArgumentException.
 */
package com.velnonex.ibis.server.cluster.event;

import com.velnonex.ibis.server.cache.NodeName;

public class ISClusterEvent {

    private final NodeName nodeName;

    public ISClusterEvent(NodeName nodeName) {
        if (nodeName == null) {
            throw new IllegalArgumentException("nodeName");
        }
        this.nodeName = nodeName;
    }

    public NodeName getNodeName() {
        return nodeName;
    }

    @Override
    public String toString() {
        return "ISClusterEvent{" +
                "nodeName=" + nodeName +
                '}';
    }
}
