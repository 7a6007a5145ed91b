/*
 * Models an XSD restriction and interprets its XML children according to the kind of node its
 * parent is. Under complexContent it builds attributes, referenced groups and attribute groups,
 * compositions and annotations. Under a simple or built-in type it turns every non-annotation
 * child into a facet and also files each facet into a field by its facet type. Under simpleContent
 * it builds nothing. The facet getters first call getChildren so these fields are filled, and
 * copyChildsOfBase merges the base complex type's content into the XML before the children are
 * rebuilt.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexType;
import com.velnonex.ibis.configuration.utils.xsd.XsdComposition;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdException;
import com.velnonex.ibis.configuration.utils.xsd.XsdFacet;
import com.velnonex.ibis.configuration.utils.xsd.XsdRestriction;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class XsdRestrictionImpl extends XsdDerivationImpl implements XsdRestriction {
	
	/**
	 * Every enumeration facet in document order; unlike the single-valued facet fields, repeated
	 * enumerations accumulate instead of replacing each other.
	 */
	private List<XsdFacet> _enumerations = new ArrayList<XsdFacet>();
	
	private XsdFacet _minExclusive, _maxExclusive, _minInclusive, _maxInclusive,
	_totalDigits, _fractionDigits, _length, _minLength, _maxLength,
	_whitespace, _pattern;

	/**
	 *  Constructor for the implementation object instance where it's parent and
	 * XML definition are known.
	 * @param parent - the parent XSD instance
	 * @param defintion - the XML definition of given XSD type object
	 * @param schema - the schema document
	 */	
	public XsdRestrictionImpl(XsdBit parent, Element defintion, XsdDocument schema) {
		super(parent, defintion, schema);
	}
	
	public int getCategory() {
		return XsdBit.RESTRICTION;
	}
	//------------------------------------------------------	
	
	protected void prepareChildren() {
		initChildren();
		// 9: complexContent
		if (getParent().getCategory() == XsdBit.COMPLEX_CONTENT) {
			Iterator iterator = _definition.elementIterator();
			Element child;
			String childType;	
			while (iterator.hasNext()) {
				child = (Element) iterator.next();
				childType = child.getName();
				// Elements that match none of these branches, for example a group without a ref,
				// are skipped silently.
				if (childType.equals("attribute")) {
					addAttribute(child);
				} else if (childType.equals("group") && child.attributeValue("ref") != null) {
					addGroup(child);
				} else if (childType.equals("attributeGroup") && child.attributeValue("ref") != null) {
					addAttributeGroup(child);
				} else if (addComposition(child, childType) != null) {
					//added
				} else if (childType.equals("annotation")) {
					addChildObject(XsdHelper.createAnnotation(this, child, getSchema()));
				}
			}
		} else if (getParent().getCategory() == XsdBit.SIMPLE_CONTENT) {
			//simpleContent: content of the restriction is copied completely to parent "replacement type"
		} else if (
				(getParent().getCategory() == XsdBit.BUILDIN_TYPE)
				||
				(getParent().getCategory() == XsdBit.SIMPLE_TYPE)
		) {
			Iterator iterator = _definition.elementIterator();
			Element child;
			for (;iterator.hasNext();) {
				child = (Element) iterator.next();
				String childType = child.getName();
				if (childType.equals("annotation")) {
					continue;
				}
				// Each non-annotation child becomes a facet and a child object whether or not its
				// facet type matches a branch below; for single-valued kinds, a later facet of the
				// same type replaces an earlier one in its field.
				XsdFacet facet = XsdHelper.createFacet(this, child, getSchema());
				addChildObject(facet);
				if (facet.getFacetType() == 4) {
					_enumerations.add(facet);
				}
				else if (facet.getFacetType() == 9) {
					_minExclusive = facet;
				}
				else if (facet.getFacetType() == 7) {
					_maxExclusive = facet;
				}
				else if (facet.getFacetType() == 8) {
					_minInclusive = facet;
				}
				else if (facet.getFacetType() == 6) {
					_maxInclusive = facet;
				}
				else if (facet.getFacetType() == 10) {
					_totalDigits = facet;
				}
				else if (facet.getFacetType() == 11) {
					_fractionDigits = facet;
				}
				else if (facet.getFacetType() == 0) {
					_length = facet;
				}
				else if (facet.getFacetType() == 1) {
					_minLength = facet;
				}
				else if (facet.getFacetType() == 2) {
					_maxLength = facet;
				}
				else if (facet.getFacetType() == 5) {
					_whitespace = facet;
				}
				else if (facet.getFacetType() == 3) {
					_pattern = facet;
				}
			}				
		} else {
			// Any other parent category is treated as a schema error.
			throw new XsdException("Error in restriction " + getName() + ". Restriction need to be a child of complexContent, simpleContent or simpleType!");
		}		
	}
	//------------------------------------------------------
	
	public void copyChildsOfBase() {
		XsdComposition composition = getComposition();
		if (composition != null) {
			XsdType base = getBase();
			// Only a complex-type base contributes content; with a simple base or no composition
			// the XML is left unchanged, but the children are still rebuilt.
			if (base.getCategory() == XsdBit.COMPLEX_TYPE) {
				XsdComplexType complexTypeBase = (XsdComplexType) base;
				// The base's derivation and its composition must both be present. Copies of the
				// base composition's children are appended after this restriction's own particles.
				for (XsdBit child : complexTypeBase.getDerivation().getComposition().getChildren()) {
					//add to the end of composition-list of restriction
					composition.getXmlDefinition().add(child.getXmlDefinition().createCopy());
				}
				// The base derivation's remaining children, such as attributes, are copied into
				// this restriction's own XML; compositions are skipped because their content was
				// merged above.
				for (XsdBit child : complexTypeBase.getDerivation().getChildren()) {
					if (!(child instanceof XsdComposition)) {
						getXmlDefinition().add(child.getXmlDefinition().createCopy());
					}
				}
			}
		}		
		// Rebuilds the child objects from the modified XML so the copied definitions appear as
		// children.
		reinitChildren();
	}
	//------------------------------------------------------	
	
	public List<XsdFacet> getEnumerations() {
		// The result is discarded; the call makes sure the children, and with them the facet
		// fields, are prepared before the field is read.
		getChildren();
		return _enumerations;
	}
	//------------------------------------------------------
	
	public XsdFacet getMinExclusive() {
		getChildren();
		return _minExclusive;
	}
	//------------------------------------------------------
	
	public XsdFacet getMaxExclusive() {
		getChildren();
		return _maxExclusive;
	}
	//------------------------------------------------------
	
	public XsdFacet getMinInclusive() {
		getChildren();
		return _minInclusive;
	}
	//------------------------------------------------------
	
	public XsdFacet getMaxInclusive() {
		getChildren();
		return _maxInclusive;
	}
	//------------------------------------------------------
	
	public XsdFacet getTotalDigits() {
		getChildren();
		return _totalDigits;
	}
	//------------------------------------------------------
	
	public XsdFacet getFractionDigits() {
		getChildren();
		return _fractionDigits;
	}

	public XsdFacet getLength() {
		getChildren();
		return _length;
	}
	//------------------------------------------------------
	
	public XsdFacet getMinLength() {
		getChildren();
		return _minLength;
	}
	//------------------------------------------------------
	
	public XsdFacet getMaxLength() {
		getChildren();
		return _maxLength;
	}
	
	public XsdFacet getWhitespace() {
		getChildren();
		return _whitespace;
	}
	
	public XsdFacet getPattern() {
		getChildren();
		return _pattern;
	}
	//------------------------------------------------------
	
	public List<XsdFacet> getAll() {
		// Builds a new list on each call by filtering the children on the facet category.
		ArrayList<XsdFacet> facets = new ArrayList<XsdFacet>();
		for (XsdBit bit : getChildren()) {
			if (bit.getCategory() == XsdBit.FACET) {
				facets.add((XsdFacet) bit);
			}
		}
		return facets;
	}	
	//------------------------------------------------------
	
	/**
	 * - if simple type is numeric, the [0-9\-]* prefix is added !
	 * @return the complete Java pattern regex according all facets
	 */
	public String getAllFacetsAsPattern() {
		getChildren();
		String numbers = "([0-9\\-]*)";
		// The parent must be an XsdType. A numeric parent starts the pattern with a group of
		// digits and minus signs, so the length quantifier that follows applies to that group.
		String pattern = (((XsdType)getParent()).isNumeric() ? numbers : "");
		//first length must be applied, then pattern
		if (_length != null) {
			pattern += "{" + _length.getValue() + "}";
		} else if (_minLength != null) {
			if (_maxLength != null) {
				pattern += "{" + _minLength + "," + _maxLength + "}";
			} else {
				pattern += "{" + _minLength + ",}";
			}
		} else if (_maxLength != null) {
			pattern += "{0," + _maxLength + "}";
		}	
		if (_pattern != null) {
			pattern += "(" + _pattern + ")";	
		}
		if (_enumerations != null && _enumerations.size() > 0) {
			// Enumerations are joined with "|" into one group, which is added as an alternative
			// when something already precedes it.
			pattern += pattern.length() > 0 ? "|(" : "(";
			for (int i=0; i<_enumerations.size();i++) {
				pattern += String.valueOf(_enumerations.get(i));
				if (i+1 < _enumerations.size()) {
					pattern += "|";
				}
			}
			pattern += ")";
		}
		// With no facets at all the result is ".*".
		if (pattern.length() == 0) {
			pattern = ".*";
		}
		return pattern;
	}
	//------------------------------------------------------

	public boolean isImplicit() {
		// True when the wrapped XML element is a complexContent element rather than a restriction
		// element.
		return "complexContent".equals(getXmlDefinition().getName());
	}
}
