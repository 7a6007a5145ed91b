/*
 * Holds a global built-in type declaration, created without a parent, together with the list of
 * references to it that the reference constructors fill.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdBuildinTypeReference;
import com.velnonex.ibis.configuration.utils.xsd.XsdBuildinTypeTopLevel;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class XsdBuildinTypeTopLevelImpl extends XsdBuildinTypeImpl implements XsdBuildinTypeTopLevel {

	XsdBuildinTypeTopLevelImpl(Element typeDefinition) {
		super(null, typeDefinition);
	}

	private List<XsdBuildinTypeReference> _refs = new ArrayList<XsdBuildinTypeReference>();

	@Override
	public List<XsdBuildinTypeReference> getReferences() {
		return _refs;
	}

	@Override
	public void addReference(XsdBuildinTypeReference ref) {
		// The list accepts duplicates, and removeReference takes out only the first matching
		// entry.
		_refs.add(ref);
	}

	@Override
	public void removeReference(XsdBuildinTypeReference ref) {
		_refs.remove(ref);
	}

}
