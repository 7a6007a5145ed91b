/*
 * Points a component at a shared built-in type declaration, registers itself in that declaration's
 * reference list when created, and reports the same category as the built-in type itself.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdBuildinTypeReference;
import com.velnonex.ibis.configuration.utils.xsd.XsdBuildinTypeTopLevel;

public class XsdBuildinTypeReferenceImpl extends XsdTypeReferenceImpl implements XsdBuildinTypeReference {

	XsdBuildinTypeReferenceImpl(XsdBit parent,
			XsdBuildinTypeTopLevel refBuildinType) {
		super(parent, refBuildinType);
		refBuildinType.addReference(this);
	}

	@Override
	public XsdBuildinTypeTopLevel getTopLevel() {
		return (XsdBuildinTypeTopLevel) super.getTopLevel();
	}

	@Override
	public int getCategory() {
		return XsdBit.BUILDIN_TYPE;
	}

}
