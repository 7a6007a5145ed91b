// Stand-in for the designer's layouters (com.velnonex.research.layouter), which are not in the tree and no registry serves;
// the base of a diagram adapter: the nodes and edges are read from the adapted diagram once per layout.
package com.velnonex.research.layouter.interfaces;

import java.util.List;

public abstract class AbstractModelAdapter implements ModelInterface {
    private List<NodeInterface> nodes;
    private List<EdgeInterface> edges;

    public abstract List<EdgeInterface> getEdgesInternal();
    public abstract List<NodeInterface> getNodesInternal();

    public List<NodeInterface> getNodes() {
        if (nodes == null) nodes = getNodesInternal();
        return nodes;
    }

    public List<EdgeInterface> getEdges() {
        if (edges == null) edges = getEdgesInternal();
        return edges;
    }

    /** Forgets the nodes and edges read, so that the next layout reads the diagram anew. */
    public void refresh() {
        nodes = null;
        edges = null;
    }
}
