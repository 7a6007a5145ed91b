/*
 * Specializes wsdl4j's reader: its factory gives each new definition the external schema locator,
 * and two readWSDL overloads accept a WSDLLocator per call. The locator sits in the inherited loc
 * field for one read only. A read without a locator opens the URL that UrlUtils resolves.
 */
package com.velnonex.ibis.configuration.utils.wsdl.xml;

import com.velnonex.ibis.configuration.utils.wsdl.DefinitionImpl;
import com.velnonex.ibis.configuration.utils.wsdl.factory.WSDLFactoryImpl;
import com.velnonex.ibis.configuration.utils.xsd.XsdLocator;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLLocator;

import org.xml.sax.InputSource;

/**
 * The WSDL reader of wsdl4j that creates this project's definitions, hands an external schema
 * locator to them before their schemas are read, and reads documents and their imports through a
 * given {@link WSDLLocator}.
 */
public class WSDLReaderImpl extends com.ibm.wsdl.xml.WSDLReaderImpl {

	private final UrlUtils urlUtils;
	private XsdLocator externalXsdLocator;

	/**
	 * @param urlUtils        resolves the location of a document read without a locator
	 * @param definitionUtils the definition helpers; the extension serializers of the registry
	 *                        declare the namespaces they need themselves, so none are needed here
	 * @param factoryImplName the class of the factory that creates the definitions
	 */
	public WSDLReaderImpl(UrlUtils urlUtils, DefinitionUtils definitionUtils, String factoryImplName) {
		this.urlUtils = urlUtils;
		setFactoryImplName(factoryImplName);
	}

	/**
	 * @param externalXsdLocator finds the schemas that the definitions import from outside
	 */
	public void setExternalXsdLocator(XsdLocator externalXsdLocator) {
		this.externalXsdLocator = externalXsdLocator;
	}

	@Override
	protected WSDLFactory getWSDLFactory() throws WSDLException {
		// The factory is created on first use and kept. Because newDefinition reads the field each
		// time, a locator set later still reaches the definitions created after that.
		if (factory == null) {
			factory = new WSDLFactoryImpl() {
				@Override
				public Definition newDefinition() {
					Definition definition = super.newDefinition();
					// The cast requires the factory to produce DefinitionImpl objects; a null
					// locator leaves the definition without an external locator.
					if (externalXsdLocator != null) {
						((DefinitionImpl) definition).setExternalXsdLocator(externalXsdLocator);
					}
					return definition;
				}
			};
		}
		return factory;
	}

	/**
	 * Reads the document from the source; its imports are read through the locator, if one is
	 * given.
	 */
	public Definition readWSDL(String documentBaseURI, InputSource source, WSDLLocator locator) throws WSDLException {
		// loc is the inherited field that wsdl4j consults for imports. The finally block clears it
		// so that a later read without a locator does not use this one.
		loc = locator;
		try {
			return readWSDL(documentBaseURI, source);
		} finally {
			loc = null;
		}
	}

	/**
	 * Reads the document at the URI, relative to the context URI; the document and its imports
	 * are read through the locator, if one is given.
	 */
	public Definition readWSDL(String contextURI, String wsdlURI, WSDLLocator locator) throws WSDLException {
		if (locator != null) {
			InputSource source = locator.getImportInputSource(contextURI, wsdlURI);
			if (source == null) {
				throw new WSDLException(WSDLException.OTHER_ERROR, "Unable to locate " + wsdlURI);
			}
			// The locator's latest import URI becomes the document base URI, so relative imports
			// resolve against where the document was actually found.
			return readWSDL(locator.getLatestImportURI(), source, locator);
		}
		try {
			// A null context URI gives a null base, leaving the resolution of the location to
			// UrlUtils alone.
			URL url = urlUtils.getLocationURL(contextURI == null ? null : new URL(contextURI), wsdlURI);
			// The stream is closed once parsing ends, whether it succeeds or fails. A malformed
			// URL or a read error becomes a WSDLException.
			try (InputStream in = url.openStream()) {
				return readWSDL(url.toString(), new InputSource(in));
			}
		} catch (IOException e) {
			throw new WSDLException(WSDLException.OTHER_ERROR, "Unable to read " + wsdlURI, e);
		}
	}
}
