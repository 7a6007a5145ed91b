/*
 * Common base for schema locators. resolveResource filters requests by resource type and answers
 * XML Schema DTD and built-in namespace requests itself. Everything else goes to the subclass's
 * resolveImportURI and then resolveResource(URI). Every URI resolved this way is recorded in a set
 * that callers can read, extend or clear between runs. Basic-auth credentials and an SSL socket
 * factory provider held here are passed to every URL stream opened through getURLInputStream.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.wsdl.xml.DefaultWSDLLocator;
import com.velnonex.ibis.configuration.utils.xsd.XsdLocator;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.UrlUtil;
import com.velnonex.ibis.utils.ssl.SSLSocketFactoryProvider;
import com.velnonex.ibis.utils.xml.BaseLocator;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import javax.xml.XMLConstants;

import org.w3c.dom.ls.LSInput;

public abstract class BaseXsdLocator extends BaseLocator implements XsdLocator, Serializable {

	private static final long serialVersionUID = 1L;
	private static final IBISTracer Tracer = IBISTracer.getTracer(BaseXsdLocator.class);
	/**
	 * Collects each resolved import URI across resolveResource calls; getReferencedResourceURIs
	 * returns this field itself, so callers see and can change the live set.
	 */
	private final Set<URI> referencedSchemaURIs = new HashSet<URI>();
	private String userName;
	private String password;
	/**
	 * Transient, so it is null after deserialization, and URL streams are then opened without a
	 * provider.
	 */
	private transient SSLSocketFactoryProvider sslSocketFactoryProvider;

	@Override
	public void setBasicAuthCredentials(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	protected final String getUserName() {
		return userName;
	}

	protected final String getPassword() {
		return password;
	}

	@Override
	public void setSslSocketFactoryProvider(SSLSocketFactoryProvider provider) {
		this.sslSocketFactoryProvider = provider;
	}

	@Override
	protected InputStream getURLInputStream(URL url) throws IOException {
		return DefaultWSDLLocator.getURLInputStream(url, userName, password, sslSocketFactoryProvider);
	}
	
	/**
	 * implementation
	 */
	@Override
	public final LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {
		Tracer.debug("resolveResource(): type: " + type + "; namespaceURI: " + namespaceURI + 
				"; publicId: " + publicId + "; systemId: " + systemId + "; baseURI: " + baseURI);
		
		// For a non-schema request, only the XML Schema DTD locations are answered; any other type
		// returns null.
		if (!XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(type)) {
			if (XsdHelper.isXMLSchemaDTDLocation(systemId)) {
				return XsdHelper.getXMLSchemaDTDInput(systemId);
			} else {
				return null;
			}
		}
		// Built-in namespaces are served from internal inputs without resolving a location or
		// recording a URI.
		if (XsdHelper.isInternalSchemaURI(namespaceURI)) {
			return XsdHelper.getInternalSchemaInput(namespaceURI);
		}
		URI baseUriObject = null;
		if (baseURI != null) {
			// A base URI that cannot be parsed is ignored, so the import is resolved with no
			// parent location.
			try {
				baseUriObject = UrlUtil.createURIFromURLString(baseURI);
			} catch (URISyntaxException e) {}
		}
		URI resolvedImportURI = resolveImportURI(baseUriObject, systemId, namespaceURI);
		if (resolvedImportURI == null) {
			return null;
		}
		// The URI is recorded before loading, so it stays in the set even if resolveResource(URI)
		// then returns null.
		referencedSchemaURIs.add(resolvedImportURI);
		return resolveResource(resolvedImportURI);
	}
	
	@Override
	public final Set<URI> getReferencedResourceURIs() {
		return referencedSchemaURIs;
	}

	@Override
	public final void addReferencedResourceURI(URI schemaURI) {
		referencedSchemaURIs.add(schemaURI);
	}

	@Override
	public final void resetAssembledReferenceSet() {
		referencedSchemaURIs.clear();
	}
}
