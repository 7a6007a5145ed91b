/*
 * Holds a global attribute declaration, which has no parent, together with the references that
 * point to it, and pushes a new name into each registered reference when renamed.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdAttributeReference;
import com.velnonex.ibis.configuration.utils.xsd.XsdAttributeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class XsdAttributeTopLevelImpl extends XsdAttributeImpl implements XsdAttributeTopLevel {

	XsdAttributeTopLevelImpl(Element attributeDeclaration, XsdDocument schema) {
		super(null, attributeDeclaration, schema);
	}

	private List<XsdAttributeReference> _refs = new ArrayList<XsdAttributeReference>();

	@Override
	public void setName(String name) {
		super.setName(name);
		// setTopLevel on each reference rewrites that reference's ref attribute with the new
		// qualified name.
		for (XsdAttributeReference ref : getReferences())
			ref.setTopLevel(this);
	}

	@Override
	public List<XsdAttributeReference> getReferences() {
		return _refs;
	}

	@Override
	public void addReference(XsdAttributeReference ref) {
		_refs.add(ref);
	}

	@Override
	public void removeReference(XsdAttributeReference ref) {
		// The list keeps duplicates, and List.remove drops only the first equal entry.
		_refs.remove(ref);
	}

}
