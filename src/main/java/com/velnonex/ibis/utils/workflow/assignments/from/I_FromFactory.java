/*
 * Pairs a test that recognizes a serialized from element with a constructor that rebuilds it, once
 * for dom4j and once for W3C DOM.
 */
package com.velnonex.ibis.utils.workflow.assignments.from;

import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;

import org.dom4j.Element;

public interface I_FromFactory<T extends I_SingleAssignment.From> {

	public boolean isSerializationElement(Element fromElement);
	
	public T newInstance(Element fromElement);
    
    public boolean isSerializationElement(org.w3c.dom.Element fromElement);
    
    public T newInstance(org.w3c.dom.Element fromElement);
	
}
