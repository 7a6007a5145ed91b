/*
 * Stands in for a node that refers to another, top-level node: almost every query and mutation is
 * forwarded to the referenced node held in one field, while the parent link and XML definition
 * belong to the reference itself. Name, qualified name and type fall back to null when no node is
 * referenced, but the other forwarding methods dereference it directly. Only the parent element
 * search uses the reference's own position in the tree, and deep child collection adds nothing, so
 * deep traversals do not descend into the referenced definition.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdKey;
import com.velnonex.ibis.configuration.utils.xsd.XsdNode;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Base class for XsdElementReference and XsdAttributeReference
 * objects implementation.
 */
public abstract class XsdNodeReferenceImpl extends XsdBitImpl implements XsdNode {
	
	/**
	 * The referenced node; it can be replaced through setTopLevel, so every forwarded call goes to
	 * whichever node was set last.
	 */
	private XsdNode _refNode;

	XsdNodeReferenceImpl(XsdBit parent, Element definition, XsdNode refNode) {
		// The schema is taken from the parent, so the parent must not be null.
		super(parent, definition, parent.getSchema());
		_refNode = refNode;
	}
	//------------------------------------------------------
	
	protected XsdNode getTopLevel() {
		return _refNode;
	}
	
	protected void setTopLevel(XsdNode refNode) {
		_refNode = refNode;
	}
	//------------------------------------------------------
	
	public String getName() {
		return _refNode != null ? _refNode.getName() : null;
	}
	//------------------------------------------------------
	
	public XsdQName getQName() {
		return _refNode != null ? _refNode.getQName() : null;
	}
	//------------------------------------------------------	
	
	public void setType(XsdType type) {
		_refNode.setType(type);
	}
	//------------------------------------------------------
	
	public XsdType getType() {
		return _refNode != null ? _refNode.getType() : null;
	}
	//------------------------------------------------------
	
	public void removeType() {
		_refNode.removeType();
	}
	//------------------------------------------------------
	
	public boolean isFormQualified() {
		return _refNode.isFormQualified();
	}
	//--------------------------------------------------
	
	public Node getInstance() {
		return _refNode.getInstance();
	}
	//------------------------------------------------------
	
	public XsdElement getParentElement() {
		//HINT: in tree navigate to first parent with compatible category id (Element)
		XsdBit bit = getParent();
		// Climbs from the reference's own parent, not the referenced node's, until an ancestor
		// reports the element category; reaching the root without one yields null.
		while (bit != null && bit.getCategory() != XsdBit.ELEMENT_NODE) {
			bit = bit.getParent();
		}
		if (bit != null && bit.getCategory() == XsdBit.ELEMENT_NODE) {
			return (XsdElement) bit;
		} else {
			return null;
		}
	}
	//------------------------------------------------------
	
	public void getChildrenDeep(List<XsdBit> children, int... categories) {
		//must be empty !
	}
	//------------------------------------------------------	
	
	public String getDefault() {
		return _refNode.getDefault();
	}
	//------------------------------------------------------
	
	public String getFixed() {
		return _refNode.getFixed();
	}
	//------------------------------------------------------


	public List<XsdKey> getKeys() {
		return _refNode.getKeys();
	}
	//------------------------------------------------------
	
	public boolean isReference() {
		// Always true here, which lets callers tell a reference apart from the node it points to
		// even though both answer the same queries.
		return true;
	}
	//------------------------------------------------------
	
	public void prepareInstance(XsdBit parentBit, Node parentInstance) {
		_refNode.prepareInstance(parentBit, parentInstance);
	}
	//------------------------------------------------------
	

}
