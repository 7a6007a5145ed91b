// Stand-in for the designer's layouters (com.velnonex.research.layouter), which are not in the tree and no registry serves;
// an edge of an organisation chart, from the superior to the subordinate.
package com.velnonex.research.layouter.interfaces;

public interface OrgChartEdgeInterface extends EdgeInterface {
    OrgChartNodeInterface getSource();
    OrgChartNodeInterface getTarget();
}
