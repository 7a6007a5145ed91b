/*
 * Represents an XSD sequence; parsing and child handling come entirely from XsdCompositionImpl,
 * and this class only reports the sequence composition category.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdSequence;

import org.dom4j.Element;

public class XsdSequenceImpl extends XsdCompositionImpl implements XsdSequence {
	
	XsdSequenceImpl(XsdBit parent, Element defintion, XsdDocument schema) {
		super(parent, defintion, schema);
	}
	
	public int getCategory() {
		return XsdBit.SEQUENCE_COMPOSITION;
	}

}
