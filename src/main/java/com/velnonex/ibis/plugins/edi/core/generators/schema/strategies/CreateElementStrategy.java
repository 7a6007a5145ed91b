/*
 * Builds a new element in the XML Schema namespace with the xsd prefix, but unlike the append
 * variant it never attaches it, so callers must add the result themselves.
 */
package com.velnonex.ibis.plugins.edi.core.generators.schema.strategies;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class CreateElementStrategy implements AppendNodeStrategy {

	private final Namespace namespace = new Namespace("xsd", "http://www.w3.org/2001/XMLSchema");
	private String elementName;

	public CreateElementStrategy(String elementName) {
		this.elementName = elementName;
	}

	/**
	 * Form for callers with no parent; passing null has no effect because the parent is never
	 * read.
	 */
	public Element apply() {
		return apply(null);
	}

	@Override
	public Element apply(Element parentElement) {
		return DocumentHelper.createElement(new QName(elementName, namespace));
	}
}
