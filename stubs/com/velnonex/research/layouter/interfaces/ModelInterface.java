// Stand-in for the designer's layouters (com.velnonex.research.layouter), which are not in the tree and no registry serves;
// a diagram to lay out: its nodes and edges.
package com.velnonex.research.layouter.interfaces;

import java.util.List;

public interface ModelInterface {
    List<NodeInterface> getNodes();
    List<EdgeInterface> getEdges();
}
