/*
 * Forwards to a JDK default DocumentBuilderFactory. Attributes, features, XInclude and schema
 * settings go straight to that delegate. The boolean flags inherited from DocumentBuilderFactory
 * are kept on this object and copied onto the delegate each time a builder is requested. Callers
 * set options on this factory first and then call newDocumentBuilder.
 */
package com.velnonex.ibis.servlets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.validation.Schema;

/**
 * The document builder factory of the SOAP servlet: the JDK's built-in implementation, whatever
 * parser the libraries of the web application register, with the settings made on this factory.
 */
public class IBISDocumentBuilderFactoryImpl extends DocumentBuilderFactory {

	/**
	 * Created once per factory and reused for every builder, so attributes and features set
	 * earlier stay in force for later builders.
	 */
	private final DocumentBuilderFactory delegate = DocumentBuilderFactory.newDefaultInstance();

	@Override
	public DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		// Flags such as namespace awareness and validation are held by this object, not the
		// delegate, so they are copied over on every call; without this the delegate would build
		// with its own defaults.
		delegate.setNamespaceAware(isNamespaceAware());
		delegate.setValidating(isValidating());
		delegate.setIgnoringElementContentWhitespace(isIgnoringElementContentWhitespace());
		delegate.setExpandEntityReferences(isExpandEntityReferences());
		delegate.setIgnoringComments(isIgnoringComments());
		delegate.setCoalescing(isCoalescing());
		delegate.setXIncludeAware(isXIncludeAware());
		delegate.setSchema(getSchema());
		return delegate.newDocumentBuilder();
	}

	@Override
	public void setAttribute(String name, Object value) {
		delegate.setAttribute(name, value);
	}

	@Override
	public Object getAttribute(String name) {
		return delegate.getAttribute(name);
	}

	@Override
	public void setFeature(String name, boolean value) throws ParserConfigurationException {
		delegate.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name) throws ParserConfigurationException {
		return delegate.getFeature(name);
	}

	@Override
	public void setXIncludeAware(boolean state) {
		delegate.setXIncludeAware(state);
	}

	@Override
	public boolean isXIncludeAware() {
		return delegate.isXIncludeAware();
	}

	@Override
	public void setSchema(Schema schema) {
		delegate.setSchema(schema);
	}

	@Override
	public Schema getSchema() {
		return delegate.getSchema();
	}
}
