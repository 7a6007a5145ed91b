/*
 * Declares the two locator operations that a definition adds: reading its WSDLXsdLocator, and
 * setting the LSResourceResolver used as the external locator.
 */
package com.velnonex.ibis.configuration.utils.wsdl.xml;

import com.velnonex.ibis.configuration.utils.wsdl.extensions.schema.WSDLXsdLocator;

import org.w3c.dom.ls.LSResourceResolver;

/**
 * What this project's WSDL definitions add to {@link javax.wsdl.Definition}: the locator that
 * finds the schemas of the definition, which can hand on to an external locator.
 */
public interface DefinitionExtension {

	WSDLXsdLocator getWSDLXsdLocator();

	void setExternalXsdLocator(LSResourceResolver lsResourceResolver);
}
