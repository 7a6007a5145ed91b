/*
 * Copies the mapped graph into a jBPT multi-directed graph, one vertex per Node and one edge per
 * Edge, and keeps a map from each jBPT edge back to its Edge. It then runs jBPT's RPST and walks
 * that tree from the root, making each non-trivial fragment a TriconnectedComponent and attaching
 * single-edge fragments to their parent as edges. Component ids come from an instance counter, so
 * they are unique within one tree and numbered in creation order.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.validation.rpst.tree;

import com.velnonex.ibis.configuration.workflowtool.designer.validation.rpst.exceptions.SinkNodeException;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.rpst.exceptions.SourceNodeException;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.rpst.graph.DirectedMultiGraph;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.rpst.graph.Edge;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.rpst.graph.Node;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.rpst.mapping.Mapping;

import org.jbpt.algo.tree.rpst.IRPSTNode;
import org.jbpt.algo.tree.tctree.TCType;
import org.jbpt.graph.DirectedEdge;
import org.jbpt.graph.MultiDirectedGraph;
import org.jbpt.hypergraph.abs.Vertex;

import java.util.HashMap;
import java.util.Map;

/**
 * The refined process structure tree of the graph of a mapping: its canonical single-entry
 * single-exit fragments, nested in one another. The graph must have exactly one source and one
 * sink. The decomposition itself is done by jBPT; its fragments are turned into
 * {@link TriconnectedComponent}s whose edges are the edges of the mapped graph.
 */
public class RPST {

	private final TriconnectedComponent root;

	/**
	 * Only nextId increments it, and it is never reset, so numbering starts at 1 for each tree.
	 */
	private int componentCount = 0;

	public RPST(Mapping<?, ?> mapping) throws SinkNodeException, SourceNodeException {
		DirectedMultiGraph graph = mapping.getGraph();
		if (graph.getSources().size() != 1) {
			throw new SourceNodeException(graph.getSources().size());
		}
		if (graph.getSinks().size() != 1) {
			throw new SinkNodeException(graph.getSinks().size());
		}
		MultiDirectedGraph jbptGraph = new MultiDirectedGraph();
		// One Vertex per Node, found by Node identity, so nodes with equal names still stay apart.
		Map<Node, Vertex> vertices = new HashMap<Node, Vertex>();
		Map<DirectedEdge, Edge> edges = new HashMap<DirectedEdge, Edge>();
		for (Edge edge : graph.getEdges()) {
			DirectedEdge jbptEdge = jbptGraph.addEdge(vertexOf(edge.getSource(), vertices), vertexOf(edge.getTarget(), vertices));
			// An edge for which addEdge returns null is left unmapped and appears in no component.
			if (jbptEdge != null) {
				edges.put(jbptEdge, edge);
			}
		}
		// A graph with no edges gets an empty polygon root with id "P1", and jBPT is not run.
		if (edges.isEmpty()) {
			this.root = new TriconnectedComponent(nextId(ComponentType.POLYGON), ComponentType.POLYGON);
			return;
		}
		org.jbpt.algo.tree.rpst.RPST<DirectedEdge, Vertex> rpst = new org.jbpt.algo.tree.rpst.RPST<DirectedEdge, Vertex>(jbptGraph);
		this.root = convert(rpst, rpst.getRoot(), edges);
	}

	public TriconnectedComponent getRoot() {
		return root;
	}

	private static Vertex vertexOf(Node node, Map<Node, Vertex> vertices) {
		Vertex vertex = vertices.get(node);
		if (vertex == null) {
			vertex = new Vertex(node.toString());
			vertices.put(node, vertex);
		}
		return vertex;
	}

	/**
	 * Trivial fragments (single edges) below a component become edges of that component; all
	 * other fragments become child components.
	 */
	private TriconnectedComponent convert(org.jbpt.algo.tree.rpst.RPST<DirectedEdge, Vertex> rpst,
			IRPSTNode<DirectedEdge, Vertex> node, Map<DirectedEdge, Edge> edges) {
		ComponentType type = typeOf(node.getType());
		TriconnectedComponent component = new TriconnectedComponent(nextId(type), type);
		// Only a trivial root adds its own edge here. Trivial children are handled in the loop
		// below, so the returned tree never holds a trivial child.
		if (type == ComponentType.TRIVIAL) {
			addEdges(component, node, edges);
		}
		for (IRPSTNode<DirectedEdge, Vertex> child : rpst.getChildren(node)) {
			if (child.getType() == TCType.TRIVIAL) {
				addEdges(component, child, edges);
			} else {
				component.getChildren().add(convert(rpst, child, edges));
			}
		}
		return component;
	}

	private static void addEdges(TriconnectedComponent component, IRPSTNode<DirectedEdge, Vertex> node, Map<DirectedEdge, Edge> edges) {
		for (DirectedEdge jbptEdge : node.getFragment()) {
			Edge edge = edges.get(jbptEdge);
			// jBPT edges without a mapped Edge are skipped.
			if (edge != null) {
				component.getEdges().add(edge);
			}
		}
	}

	private static ComponentType typeOf(TCType type) {
		switch (type) {
		case TRIVIAL:
			return ComponentType.TRIVIAL;
		case BOND:
			return ComponentType.BOND;
		case POLYGON:
			return ComponentType.POLYGON;
		default:
			// Every other jBPT type becomes TRICONNECTED.
			return ComponentType.TRICONNECTED;
		}
	}

	private String nextId(ComponentType type) {
		// The id is the first letter of the type name followed by the pre-incremented count. A
		// polygon root and then a bond child give "P1" and "B2", while TRIVIAL and TRICONNECTED
		// share the letter T and differ only by number.
		return type.name().charAt(0) + String.valueOf(++componentCount);
	}
}
