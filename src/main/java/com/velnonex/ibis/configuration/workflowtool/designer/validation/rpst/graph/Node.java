/*
 * Node with an int id and an optional label, without equals or hashCode, so maps of nodes go by
 * identity.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.validation.rpst.graph;

/**
 * Node of a graph, identified within its graph by an id; the label is for reading only.
 */
public class Node {

	private int id;

	private String label;

	public Node(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		// Label "A" with id 3 gives "A(3)", and without a label gives "3".
		return label != null ? label + "(" + id + ")" : String.valueOf(id);
	}
}
