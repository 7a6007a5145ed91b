/*
 * Mutable node of an RPST whose id and type are fixed at creation, while its edge and child lists
 * are returned live so that RPST can fill them after construction.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.validation.rpst.tree;

import com.velnonex.ibis.configuration.workflowtool.designer.validation.rpst.graph.Edge;

import java.util.ArrayList;
import java.util.List;

/**
 * A component (fragment) of an RPST: the graph edges that lie directly in it and the components
 * nested in it.
 */
public class TriconnectedComponent {

	private final String id;

	private final ComponentType type;

	private final List<Edge> edges = new ArrayList<Edge>();

	private final List<TriconnectedComponent> children = new ArrayList<TriconnectedComponent>();

	public TriconnectedComponent(String id, ComponentType type) {
		this.id = id;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public ComponentType getType() {
		return type;
	}

	/** @return the edges of this component, without those of its children */
	public List<Edge> getEdges() {
		return edges;
	}

	public List<TriconnectedComponent> getChildren() {
		return children;
	}

	@Override
	public String toString() {
		// Only the id is shown, for example "P1".
		return id;
	}
}
