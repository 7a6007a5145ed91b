package com.velnonex.ibis.utils.xml;

import java.net.URI;
import java.util.Collections;
import java.util.Set;

import org.w3c.dom.Document;

/**
 * 
 * Holder class for instances of a Schematron Schema, that has been
 * transformed into one XSL-Template
 *
 */
public class CompiledSchematronHolder {

	/**
	 * This class has only one constructor, so this is always the empty set from
	 * Collections.emptySet, and adding to it throws UnsupportedOperationException.
	 */
	private final Set<URI> referencedSchemaURIs;
	private final Document xsltDocument;
	
	public CompiledSchematronHolder(Document xsltDocument) {
		this.xsltDocument = xsltDocument;
		this.referencedSchemaURIs = Collections.emptySet();
	}
	
	/**
	 * @return a Set of URIs, which can be considered as dependencies
	 * for this Schema instance
	 */
	public Set<URI> getReferencedSchemaURIs() {
		return referencedSchemaURIs;
	}

	/**
	 * @return the XSL-Template Document for this Schematron instance
	 */
	public Document getXsltDocument() {
		return xsltDocument;
	}
	
}
