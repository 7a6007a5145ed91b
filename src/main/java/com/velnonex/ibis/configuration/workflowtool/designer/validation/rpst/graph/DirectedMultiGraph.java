package com.velnonex.ibis.configuration.workflowtool.designer.validation.rpst.graph;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 This class represents directed multi graphs, i.e., graphs that may contain multiple edges between the same two nodes and in the same direction.
 addEdge in this class always creates a new edge, even if an equal one already exists.
*/

public class DirectedMultiGraph extends Graph {
	/** the maximum id that has been used for a node in this graph
	 * this is used for creating new unique ids
	 */
	private int maxNodeID;
	
	/** the maximum id that has been used for an edge in this graph
	 * this is used for creating new unique ids
	 */
	private int maxEdgeID;
	
	
	/**
	 * creates an empty graph
	 */
	public DirectedMultiGraph() {
		// Counters start at 0, so the first node and edge created get id 1.
		this.maxNodeID = 0;
		this.maxEdgeID = 0;
		this.edges     = new ArrayList<Edge>();
	}

	/**
	 * Initializes the graph with the given sets of nodes and edges
	 * @param nodes
	 * @param edges
	 */
	public DirectedMultiGraph(Set<Node> nodes, List<Edge> edges) {
		super(nodes);
		// The given list is kept as is, so edges added later also appear in the caller's list.
		this.edges = edges;
		setMaxIds();
		//fill adjacency lists
		fillAdjacency( );
	}
	
	/**
	 * Same as DirectedMultiGraph(Set, List); the graph is always directed, so isDirected is ignored.
	 */
	public DirectedMultiGraph(Set<Node> nodes, List<Edge> edges, boolean isDirected) {
		this (nodes, edges);
	}
	
	@Override public boolean isDirected() {
		return true;
	}
	
	/**
	 * Adds a new node to this class that has a unique id.
	 * @return
	 */
	public Node createNode() {
		return addNode();
	}
	
	public Node createNode(String label) {
		return addNode(label);
	}
	
	public Edge createEdge(Node src, Node trg) {
		return addEdge(src,trg);
	}
	
	public boolean isTwoTerminalGraph() {
		return ((getSources().size() == 1) && (getSinks().size() == 1)) ;
	}
	
	/**
	 * Sets maxNodeID and maxEdgeID to appropriate values according to the current content of the graph.
	 */
	private void setMaxIds() {
		// Starting at MIN_VALUE lets negative ids count. With no nodes the counter stays at
		// MIN_VALUE, so the next node gets MIN_VALUE + 1 rather than 1.
		maxNodeID = Integer.MIN_VALUE;
		for (Node n : nodes) {
			if (n.getId() > maxNodeID)
				maxNodeID = n.getId();
		}
		maxEdgeID = Integer.MIN_VALUE;
		for (Edge e : edges) {
			if (e.getId() > maxEdgeID)
				maxEdgeID = e.getId();
		}
	}
	
	/**
	 * Fills the adjacency lists from the edges of this graph.
	 */
	private void fillAdjacency() {
		// Each edge goes only into its source node's adjacency.
		for (Edge e : edges) {
			addToAdjacency(e.getSource(), e);
		}
	}
	
	
	/**
	 * Add an edge between the given nodes. Note that this always creates a new edge
	 * @param source
	 * @param target
	 * @return the edge with unique edgeID in the given source/target
	 */
	private Edge addEdge(Node source, Node target) {
		// Null endpoints return null and leave maxEdgeID unchanged.
		if (source == null || target == null)
			return null;

		// New ids are always one above the largest seen, so they never clash with loaded ids; e.g.
		// existing ids {3, 7} give 8.
		maxEdgeID ++;
		Edge e = new Edge(maxEdgeID, source, target);
		
		edges.add(e);
		addToAdjacency(source, e);
		return e;
	}
	
	
	/**
	 * Creates a new node with unique node id. To the model, this does not add any edges although they might be required to get to source/sinks
	 * @return
	 */
	private Node addNode() {
		maxNodeID++;
		Node n=new Node(maxNodeID);
		nodes.add(n);
		return n;
	}

	/**
	 * As addNode(), but also sets the nodes label
	 * @param label
	 * @return
	 */
	private Node addNode(String label) {
		Node n = addNode();
		n.setLabel(label);
		return n;
	}

}
