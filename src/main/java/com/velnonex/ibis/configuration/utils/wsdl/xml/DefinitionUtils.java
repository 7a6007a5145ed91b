package com.velnonex.ibis.configuration.utils.wsdl.xml;

import javax.wsdl.Definition;

/**
 * The definition helpers that the WSDL reader needs.
 */
public interface DefinitionUtils {

	/**
	 * Declares the namespace in the definition, under the desired prefix where that is free.
	 */
	void addNamespace(Definition definition, String namespaceURI, String desiredPrefix);
}
