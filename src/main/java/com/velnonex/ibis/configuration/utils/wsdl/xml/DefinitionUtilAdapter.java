package com.velnonex.ibis.configuration.utils.wsdl.xml;

import com.velnonex.ibis.configuration.webservice.DefinitionUtil;

import javax.wsdl.Definition;

/**
 * adapts the static methods of {@link DefinitionUtil} to the {@link DefinitionUtils} interface
 */
public class DefinitionUtilAdapter implements DefinitionUtils {

	/**
	 * Delegates unchanged to the static helper, so code written against DefinitionUtils can
	 * receive another implementation.
	 */
	public void addNamespace(Definition definition, String namespaceURI, String desiredPrefix) {
		DefinitionUtil.addNamespace(definition, namespaceURI, desiredPrefix);
	}
}
