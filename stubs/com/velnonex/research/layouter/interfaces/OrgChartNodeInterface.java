// Stand-in for the designer's layouters (com.velnonex.research.layouter), which are not in the tree and no registry serves;
// a node of an organisation chart: a person, or a cluster holding other nodes.
package com.velnonex.research.layouter.interfaces;

import java.util.List;

public interface OrgChartNodeInterface extends NodeInterface {
    boolean isPerson();
    boolean isCluster();
    List<NodeInterface> getContainedNodes();
}
