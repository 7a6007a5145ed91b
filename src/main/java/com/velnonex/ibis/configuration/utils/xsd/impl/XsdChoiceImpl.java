/*
 * Marks a composition as a choice through its category code; everything else comes from the shared
 * composition behaviour.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdChoice;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;

import org.dom4j.Element;

public class XsdChoiceImpl extends XsdCompositionImpl implements XsdChoice {

	XsdChoiceImpl(XsdBit parent, Element defintion, XsdDocument schema) {
		super(parent, defintion, schema);
	}

	@Override
	public int getCategory() {
		return XsdBit.CHOICE_COMPOSITION;
	}

}
