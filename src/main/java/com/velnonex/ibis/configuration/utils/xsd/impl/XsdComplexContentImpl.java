/*
 * Wraps complex content and makes sure after child preparation that it holds a restriction or an
 * extension.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexContent;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdExtension;
import com.velnonex.ibis.configuration.utils.xsd.XsdRestriction;

import org.dom4j.Element;

public class XsdComplexContentImpl extends XsdContentImpl implements XsdComplexContent {

	public XsdComplexContentImpl(XsdBit parent, Element defintion, XsdDocument schema) {
		super(parent, defintion, schema);
	}

	@Override
	public int getCategory() {
		return XsdBit.COMPLEX_CONTENT;
	}

	@Override
	public boolean isComplexContent() {
		return true;
	}

	@Override
	protected void prepareChildren() {
		super.prepareChildren();
		XsdRestriction restriction = getRestriction();
		XsdExtension extension = getExtension();
		// When the definition has neither, a restriction over the same definition element is
		// created with base anyType and added as a child, so callers always find a derivation; a
		// definition that has either keeps it unchanged.
		if (restriction == null && extension == null) {
			// must be restriction or extension
			restriction = XsdHelper.createRestriction(this, getXmlDefinition(), getSchema());
			restriction.setBase(XsdHelper.getBuildInType("anyType"));
			addChildObject(restriction);
		}
	}

}
