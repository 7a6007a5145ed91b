package com.velnonex.ibis.plugins.edi.core.generators.schema.strategies;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Creates an element in the XML Schema namespace <code>http://www.w3.org/2001/XMLSchema</code> and appends it to the passed parent node.
 * 
 */
public class AppendElementStrategy implements AppendNodeStrategy {

	/**
	 * The "xsd" prefix matters as well as the URI: other strategies write type values such as
	 * "xsd:string" as plain text, and those resolve only where this prefix is bound to the XML
	 * Schema namespace.
	 */
	private final Namespace namespace = new Namespace("xsd",
			"http://www.w3.org/2001/XMLSchema");
	private String elementName;
	
	/**
	 * Creates an instance of the {@link AppendElementStrategy} for an XML Schema element with the name <code>elementName</code>.
	 * 
	 * @param elementName The local name of the XML Schema element.
	 */
	public AppendElementStrategy(String elementName) {
		this.elementName = elementName;
	}
	
	/**
	 * Creates and appends the XML Schema element with the name set in the constructor to the passed parent element.
	 * 
	 * @param parentElement An {@link Element} node.
	 * @return The appended element node.
	 */
	@Override
	public Element apply(Element parentElement) {
		// Create the element.
		Element newElement = createElement(elementName);
		// Add it to the passed parentElement.
		parentElement.add(newElement);
		return newElement;
	}
	
	/**
	 * Create the element <code>name</code> with the qualified name <code>{http://www.w3.org/2001/XMLSchema}name</code>.
	 */
	private Element createElement(String name) {
		// The element is created detached and gets a parent only through the add in apply.
		return DocumentHelper.createElement(new QName(name, namespace));
	}
}
