/*
 * Represents a global simpleType definition that has no parent and keeps a list of the references
 * that use it. References register themselves when they are constructed, and removal goes by the
 * list's equality check. The getter hands out the list itself, so changes made through it affect
 * the registry directly.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleTypeReference;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleTypeTopLevel;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * The class contains the information about the global definition
 * of XSD simpleType node and hold references to the Elements
 * (XsdSimpleTypeReferenceImpl instances) where it's used.
 */
public class XsdSimpleTypeTopLevelImpl extends XsdSimpleTypeImpl implements XsdSimpleTypeTopLevel {
	
	XsdSimpleTypeTopLevelImpl(Element typeDefinition, XsdDocument schema) {
		super(null, typeDefinition, schema);
	}
	//------------------------------------------------------	
	
	private List<XsdSimpleTypeReference> _refs = new ArrayList<XsdSimpleTypeReference>();
	//------------------------------------------------------

	public List<XsdSimpleTypeReference> getReferences() {
		return _refs;
	}
	//------------------------------------------------------

	public void addReference(XsdSimpleTypeReference ref) {
		_refs.add(ref);
	}
	//------------------------------------------------------

	public void removeReference(XsdSimpleTypeReference ref) {
		_refs.remove(ref);
	}
	//------------------------------------------------------	

}
