/*
 * Wraps exactly one XsdDocument. The three map getters read straight from that document's defined
 * bits, and getXsdDocuments returns a one-element list holding it.
 */
package com.velnonex.ibis.utils.workflow.schema;

import com.velnonex.ibis.configuration.utils.xsd.XsdComplexTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdElementTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleTypeTopLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SchemaWrapperImpl implements SchemaWrapper {

	private static final long serialVersionUID = 1L;

	/**
	 * The constructor does not check for null, so a null document makes each map getter throw a
	 * NullPointerException.
	 */
	private final XsdDocument xsdDocument;

	public SchemaWrapperImpl(XsdDocument xsdDocument) {
		this.xsdDocument = xsdDocument;
	}

	@Override
	public Map<String, XsdComplexTypeTopLevel> getComplexTypeArray() {
		return xsdDocument.getDefinedBits().getComplexTypes();
	}

	@Override
	public Map<String, XsdElementTopLevel> getElementArray() {
		return xsdDocument.getDefinedBits().getElements();
	}

	@Override
	public Map<String, XsdSimpleTypeTopLevel> getSimpleTypeArray() {
		return xsdDocument.getDefinedBits().getSimpleTypes();
	}

	@Override
	public List<XsdDocument> getXsdDocuments() {
		// A new list is built on every call, so callers may add to it without changing this
		// wrapper.
		List<XsdDocument> list = new ArrayList<XsdDocument>();
		list.add(xsdDocument);
		return list;
	}

}
