/*
 * Represents an XSD simpleType whose children are built from its XML: a restriction and
 * annotations become child objects, a list child is ignored, and a union is resolved into a
 * separate list of member types instead of children. Enumeration values are read straight from the
 * restriction's XML and cached on first request. The derivation of a simple type is always its
 * restriction.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdDerivation;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdRestriction;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleType;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class XsdSimpleTypeImpl extends XsdTypeImpl implements XsdSimpleType {
	
	/**
	 * Filled on the first call of getApprovedValues and never refreshed, so later edits to the
	 * restriction are not reflected.
	 */
	private List<String> _approvedValues;
	/**
	 * Stays null unless the definition has a union child, and getUnionMemberTypes then returns
	 * null.
	 */
	private List<XsdType> _unionMemberTypes;	

	XsdSimpleTypeImpl(XsdBit parent, Element typeDefinition, XsdDocument schema) {
		super(parent, typeDefinition, schema);
	}
    //------------------------------------------------------
	
	public int getCategory() {
		return XsdBit.SIMPLE_TYPE;
	}
	//------------------------------------------------------
	
	public List<String> getApprovedValues() {
		if (_approvedValues == null) {
			List<XsdBit> children = getChildren("restriction");
			if (children.size() > 0) {
				// Only the first restriction child is read; its enumeration elements give the
				// values in document order, and a type without a restriction yields an empty list.
				XsdBit restriction = children.get(0);
				List enumerations = restriction.getXmlDefinition().elements("enumeration");
				_approvedValues = new ArrayList<String>(enumerations.size());
				for (Iterator iterator = enumerations.iterator();iterator.hasNext();) {
					Element e = (Element) iterator.next();
					_approvedValues.add(e.attributeValue("value"));	
				}
			} else {
				_approvedValues = new ArrayList<String>();
			}
		}
		return _approvedValues;
	}
	//------------------------------------------------------
	
	public XsdDerivation removeDerivation() {
		XsdDerivation derivation = null;
		derivation = getRestriction();
		removeChild(derivation);
		return derivation;
	}
	//------------------------------------------------------
	
	public List<XsdType> getUnionMemberTypes() {
		// Called for its effect: preparing the children is what fills the union member list.
		getChildren();
		return _unionMemberTypes;
	}	
	//------------------------------------------------------	
	
	protected void prepareChildren() {
		initChildren();
		Iterator iterator = _definition.elementIterator();
		String childType;
		Element child;
		while (iterator.hasNext()) {
			child = (Element) iterator.next();
			childType = child.getName();
			if (childType.equals("restriction")) {
				addChildObject(XsdHelper.createRestriction(this, child, getSchema()));
			} else if (childType.equals("list")) {
				//noop
			} else if (childType.equals("union")) {
				_unionMemberTypes = new ArrayList<XsdType>();
				String memberTypes = child.attributeValue("memberTypes");
				if (memberTypes != null) {
					// The memberTypes attribute is split on single spaces, and each name is
					// resolved against the schema's target namespace with this type's parent as
					// parent; named members come before inline ones.
					for (String member : memberTypes.split(" ")) {
						XsdType memberType = getSchema().createDefinedType(member, getParent(), getSchema().getTargetNamespaceURI());
						_unionMemberTypes.add(memberType);
					}
				}
				List<Element> inlineSimpleTypes = child.elements("simpleType");
				for (Element simpleType : inlineSimpleTypes) {
					// Inline member types get this type's parent as their parent, not this type
					// itself.
					XsdSimpleType inline = XsdHelper.createSimpleType(getParent(), simpleType, getSchema());
					_unionMemberTypes.add(inline);
				}
			} else if (childType.equals("annotation")) {
				addChildObject(XsdHelper.createAnnotation(this, child, getSchema()));
			}
		}		
	}
	//------------------------------------------------------	
	
	public XsdRestriction getRestriction() {
		// The child returned by getChild(14) is cast, so it must be an XsdRestriction or null.
		return (XsdRestriction) getChild(14);
	}
	//------------------------------------------------------
	
	public XsdDerivation getDerivation() {
		return getRestriction();
	}
	//------------------------------------------------------
	
	public boolean isComplexType() {
		return false;
	}
	//------------------------------------------------------		

}
