/*
 * Holds an ordered pair of adaptor nodes, source then target, compared by value so that equal
 * pairs match as map keys or set members.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.validation.rpst;

import com.velnonex.ibis.configuration.workflowtool.designer.validation.abstractAdaptors.BaseNodeAdaptor;

import java.util.LinkedList;
import java.util.List;

public class Direction<NodeType extends BaseNodeAdaptor> {

	private NodeType source;
	
	private NodeType target;
	
	public Direction(NodeType src, NodeType trg){
		source = src;
		target = trg;
	}
	
	public NodeType getSource(){
		return source;
	}
	
	public NodeType getTarget(){
		return target;
	}
	
	@Override
	public boolean equals(Object obj){
		if(!(obj instanceof Direction)){
			return false;
		} else {
			Direction<?> dir = (Direction<?>)obj;
			if(source == null){
				if(dir.getSource() != null){
					return false;
				}
			} else {
				if(!source.equals(dir.getSource())){
					return false;
				}
			}
			if(target == null){
				if(dir.getTarget() != null){
					return false;
				}
			} else {
				return target.equals(dir.getTarget());
			}
			return true;
		}
	}
	
	@Override
	public int hashCode() {
		// Mixes both ends in order; with both ends null the result is 89 * (89 * 5) = 39605.
		int hash = 5;
		hash = 89 * hash + (this.source != null ? this.source.hashCode() : 0);
		hash = 89 * hash + (this.target != null ? this.target.hashCode() : 0);
		return hash;
	}
	
	/**
	 * Returns a fresh two-element list, source first; a null end stays in the list as a null
	 * entry.
	 */
	public List<NodeType> asList(){
		List<NodeType> nodes = new LinkedList<NodeType>();
		nodes.add(source);
		nodes.add(target);
		return nodes;
	}
	
}
