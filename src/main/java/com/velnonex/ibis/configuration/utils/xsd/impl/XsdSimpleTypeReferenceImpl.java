/*
 * Refers to a global simpleType: approved values and union member types are read from the
 * referenced top-level type, and it reports the same simple-type category, so callers can treat it
 * like an inline simple type.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleTypeReference;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;

import java.util.List;

/**
 * Class for holding created references to XsdSimpleTypeTopLevel
 * objects.
 */
public class XsdSimpleTypeReferenceImpl extends XsdTypeReferenceImpl implements XsdSimpleTypeReference {
	
	XsdSimpleTypeReferenceImpl(XsdBit parent, XsdSimpleTypeTopLevel refSimpleType) {
		super(parent, refSimpleType);
		// Registering in the constructor means every reference built here is listed among the
		// top-level type's references from the moment it exists.
		refSimpleType.addReference(this);		
	}
	//------------------------------------------------------
	
	public XsdSimpleTypeTopLevel getTopLevel() {
		return (XsdSimpleTypeTopLevel) super.getTopLevel(); 
	}
	//------------------------------------------------------
	
	public List<String> getApprovedValues() {
		return getTopLevel().getApprovedValues();
	}
	//------------------------------------------------------
	
	public List<XsdType> getUnionMemberTypes() {
		return getTopLevel().getUnionMemberTypes();
	}
	//------------------------------------------------------	
	
	public int getCategory() {
		return XsdBit.SIMPLE_TYPE;
	}
	//------------------------------------------------------	
	

}
