/*
 * Pairs a test that recognizes a serialized to element with a constructor that rebuilds the
 * target, for dom4j and W3C DOM.
 */
package com.velnonex.ibis.utils.workflow.assignments.to;

import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;

import org.dom4j.Element;

public interface I_ToFactory<T extends I_SingleAssignment.To> {

	public boolean isSerializationElement(Element toElement);
	
	public T newInstance(Element toElement);
    
    public boolean isSerializationElement(org.w3c.dom.Element toElement);
    
    public T newInstance(org.w3c.dom.Element toElement);
	
}
