/*
 * Base for graphs that hold their nodes in a set, their edges in a list that subclasses fill, and
 * an adjacency map from each node to its outgoing edges, fed through addToAdjacency. Sources and
 * sinks are exactly what callers mark, and nothing here derives them from the edges.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.validation.rpst.graph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Nodes and edges of a graph, with the outgoing edges of every node and the nodes marked as
 * sources and sinks.
 */
public abstract class Graph {

	protected Set<Node> nodes;

	protected List<Edge> edges;

	/**
	 * Keyed by Node, which has no equals, so lookups go by node identity.
	 */
	private final Map<Node, List<Edge>> adjacency = new HashMap<Node, List<Edge>>();

	/**
	 * Insertion-ordered, and marking a node twice has no effect.
	 */
	private final Set<Node> sources = new LinkedHashSet<Node>();

	private final Set<Node> sinks = new LinkedHashSet<Node>();

	protected Graph() {
		this(new LinkedHashSet<Node>());
	}

	protected Graph(Set<Node> nodes) {
		this.nodes = nodes;
	}

	public abstract boolean isDirected();

	public Set<Node> getNodes() {
		return nodes;
	}

	public List<Edge> getEdges() {
		return edges;
	}

	/** Records e as leaving node. */
	protected void addToAdjacency(Node node, Edge e) {
		List<Edge> list = adjacency.get(node);
		if (list == null) {
			list = new ArrayList<Edge>();
			adjacency.put(node, list);
		}
		list.add(e);
	}

	/** @return the edges leaving node, empty if none */
	public List<Edge> getAdjacentEdges(Node node) {
		List<Edge> list = adjacency.get(node);
		// An unknown node gets a new empty list each call, so adding to it records nothing. A
		// known node gets its live list.
		return list != null ? list : new ArrayList<Edge>();
	}

	public void addSource(Node node) {
		sources.add(node);
	}

	public void addSink(Node node) {
		sinks.add(node);
	}

	public Set<Node> getSources() {
		return sources;
	}

	public Set<Node> getSinks() {
		return sinks;
	}
}
