package com.velnonex.ibis.configuration.workflowtool.designer.validation.rpst.graph;

/**
 * Directed edge inside a graph. Equality looks only at the endpoints and the virtual flag.
 */
public class Edge {

	/** unambiguous ID for edge in its containing graph */
	private int id;
	/** source node of this edge */
	private Node source;
	/** target node of this edge */
	private Node target;
	
	/** whether this edge is a virtually added one (e.g., to the BPMN model or a fragment). These maybe need to be ignored when comparing edges */
	private boolean isVirtual =  false;
	/** whether this edge is a temporarily added one (e.g., to the BPMN model or a fragment) by some algorithm, which maybe need to be ignored when comparing edges under some circumstances */
	private boolean isTemporary =  false;
	
	/**
	 * Creates an edge with the given id between the given nodes.
	 * @param id id for giving unambiguous id within the graph this belongs to 
	 * @param source
	 * @param target
	 */
	Edge(int id, Node source, Node target){
		this.id = id;
		this.source = source;
		this.target = target;
	}
	
	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the source
	 */
	public Node getSource() {
		return source;
	}

	/**
	 * @return the target
	 */
	public Node getTarget() {
		return target;
	}

	/**
	 * @return whether this edge is a virtually added one (e.g., to the BPMN model or a fragment). These maybe need to be ignored when comparing edges
	 */
	public boolean isVirtual() {
		return isVirtual;
	}

	/**
	 * @param isVirtual whether this edge is a virtually added one (e.g., to the BPMN model or a fragment). These maybe need to be ignored when comparing edges 
	 */
	public void setVirtual(boolean isVirtual) {
		this.isVirtual = isVirtual;
	}

	/**
	 * @return whether this edge is a temporarily added one (e.g., to the BPMN model or a fragment) by some algorithm,
	 * which maybe need to be ignored or substituted when comparing edges
	 */
	public boolean isTemporary() {
		return isTemporary;
	}

	/**
	 * @param isWeak whether this edge is a temporarily added one (e.g., to the BPMN model or a fragment) by some algorithm,
	 * which maybe need to be ignored or  substituted  when comparing edges
	 * NOTE: This does not cause weak connections to be inserted anywhere else!!
	 */
	public void setTemporary(boolean isWeak) {
		this.isTemporary = isWeak;
	}

	/**
	 * Note, this should be used with care and most surely not from the outside as this may violate crucial properties (like unambiguous edge adjacency in graphs)
	 * @param source the source to set
	 */
	void setSource(Node source) {
		this.source = source;
	}

	/**
	 * Note, this should be used with care and most surely not from the outside as this may violate crucial properties (like unambiguous edge adjacency in graphs)
	 * @param target the target to set
	 */
	void setTarget(Node target) {
		this.target = target;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("(ID = "+id+") ");
		if (isVirtual) b.append("^^");
		b.append(source + " --> " + target);
		if (isVirtual) b.append("^^");
		return b.toString();
	}

	/**
	 * Edges are equal if they share source, target and virtual flag; two virtual edges are equal only if identical.
	 */
	@Override
	public boolean equals(Object obj) {
		// Endpoints are compared by identity, not equals. The id and temporary flag are ignored,
		// so two non-virtual parallel edges with different ids are equal.
		if (!(obj instanceof Edge)) return false;
		else {
			Edge e = (Edge) obj;
			boolean b = e.source == source;
			b = b && (e.target == target);
			b = b && (e.isVirtual == isVirtual);
			// A virtual edge is equal only to itself.
			if (isVirtual && e.isVirtual)
				b = b && (this == e);
			return b;
		}
	}

	@Override
	public int hashCode() {
		// Built from the same fields as equals, so equal edges share a hash.
		int h = source != null ? source.hashCode() : 0;

		h = 31 * h + (target != null ? target.hashCode() : 0);
		h = 31 * h + (isVirtual ? 1 : 0);
		return h;
	}

}
