/*
 * Implements the XAM CatalogModel locator contract, but every method, both getModelSource variants
 * and the SAX and LS resolvers, answers by throwing UnsupportedOperationException instead of
 * returning a source. A caller that asks it to resolve a URI, entity or resource therefore gets
 * that runtime exception. The two getModelSource messages carry the passed URI and model source
 * for tracing.
 */
package com.velnonex.ibis.configuration.webservice.qos.model;

import java.io.IOException;
import java.net.URI;

import org.netbeans.modules.xml.xam.ModelSource;
import org.netbeans.modules.xml.xam.locator.CatalogModel;
import org.netbeans.modules.xml.xam.locator.CatalogModelException;
import org.w3c.dom.ls.LSInput;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CatalogModelImpl implements CatalogModel {

	public ModelSource getModelSource(URI uri) throws CatalogModelException {
		throw new UnsupportedOperationException("NOT IMPLEMENTED YET: CatalogModelImpl.getModelSource() uri: " + uri );
	}

	public ModelSource getModelSource(URI uri, ModelSource modelSource) throws CatalogModelException {
		throw new UnsupportedOperationException("NOT IMPLEMENTED YET: CatalogModelImpl.getModelSource() uri: " + uri + "; modelSource: " + modelSource );
	}

	public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
		//TODO implement
		throw new UnsupportedOperationException("resolveEntity not implemented yet");
	}

	public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {
		//TODO implement
		throw new UnsupportedOperationException("resolveEntity not implemented yet");
	}

}
