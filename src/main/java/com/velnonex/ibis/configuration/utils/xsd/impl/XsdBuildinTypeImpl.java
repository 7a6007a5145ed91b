/*
 * Models a built-in XML Schema type whose definition belongs to the built-in schema; it reports no
 * restriction or derivation and is not complex. Instances get the text of the definition's example
 * child, and the qualified name uses the prefix the parent's schema binds to the XML Schema
 * namespace.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdBuildinType;
import com.velnonex.ibis.configuration.utils.xsd.XsdDerivation;
import com.velnonex.ibis.configuration.utils.xsd.XsdRestriction;

import javax.xml.XMLConstants;

import org.dom4j.Element;
import org.dom4j.Node;

public class XsdBuildinTypeImpl extends XsdTypeImpl implements XsdBuildinType {

	XsdBuildinTypeImpl(XsdBit parent, Element typeDefinition) {
		super(parent, typeDefinition, XsdHelper.getBuildInSchema());
	}

	@Override
	public int getCategory() {
		return XsdBit.BUILDIN_TYPE;
	}

	@Override
	public void prepareInstance(XsdBit parentBit, Node parentInstance) {
		String exampleText = _definition.elementText("example");
		// The text is set before the base preparation runs; without an example child the instance
		// text is left as it was.
		if (exampleText != null)
			parentInstance.setText(exampleText);
		
		super.prepareInstance(parentBit, parentInstance);
	}

	@Override
	protected void prepareChildren() {
		// Children are built only once, and later calls keep the existing list.
		if (_children == null)
			initChildren();
	}

	@Override
	public XsdRestriction getRestriction() {
		return null;
	}

	@Override
	public XsdDerivation getDerivation() {
		return null;
	}

	@Override
	public XsdDerivation removeDerivation() {
		return null;
	}

	@Override
	public boolean isComplexType() {
		return false;
	}

	@Override
	public XsdQName getQName() {
		XsdBit parent = getParent();
		// A top-level built-in type has no parent and falls back to the inherited schema-based
		// name.
		if (parent != null)
			return new XsdQName(parent.getSchema().getNamespaceForURI(XMLConstants.W3C_XML_SCHEMA_NS_URI).getPrefix(),
						getName(), XMLConstants.W3C_XML_SCHEMA_NS_URI);
		else
			return super.getQName();
	}

}
