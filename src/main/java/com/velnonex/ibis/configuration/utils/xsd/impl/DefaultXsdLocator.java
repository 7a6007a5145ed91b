/*
 * Turns schema import hints into URIs and opens them as LSInputs, streams or parsed dom4j
 * documents. resolveImportURI normalizes file URIs, resolves relative hints against the importing
 * document and adds a tag parameter to repository URIs. resolveResource(URI) then opens the
 * location, and serves the standard xml.xsd from a bundled resource instead of fetching it.
 * getImportInputStream and getImportDocument both try resolveResource(URI) first and open the URL
 * directly only when it gives no stream. Failures are logged and returned as null rather than
 * thrown.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.webservice.WSDLDefinition;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.UrlUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.dom4j.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.ls.LSInput;

public class DefaultXsdLocator extends BaseXsdLocator {

	private static final long serialVersionUID = 1L;
	private static final Logger Tracer = LoggerFactory.getLogger(DefaultXsdLocator.class);
	/**
	 * Default tag added to repository URIs when the parent location has no tag parameter; set it
	 * before resolving.
	 */
	private String tagName;
	
	
	/**
	 * implementation
	 */
	@Override
	public URI resolveImportURI(URI parentLocation, String importLocation, String namespaceURI) {
		// With no location hint, for example an import that names only a namespace, there is
		// nothing to resolve.
		if (importLocation == null) {
			return null;
		}
		URI location = null;
		try {
			location = UrlUtil.createURIFromURLString(importLocation);
			if (UrlUtil.isFileURI(location)){
				location  = new URI(location.getScheme(), "", location.getPath(), location.getQuery(), location.getFragment());
			}
			if (!location.isAbsolute() && parentLocation != null) {
				location = parentLocation.resolve(location);
			}
			
			location = this.adaptURLParamsInResolvedRepositoryImportURI(parentLocation, location);
			
			Tracer.info("Resolving import URI: parentLocation={}, importLocation={}", parentLocation, importLocation);
			Tracer.info("Resolved URI: {}", location);
			
		} catch (URISyntaxException e) {
			Tracer.debug("resolveImportURI()", e);
		}
		// On a syntax error this returns the last value built: null if the hint itself did not
		// parse, otherwise the URI as it stood before the failing step.
		return location;
	}

	/**
	 * If we have found a repository URI here we have to adapt the tag param if necessary!
	 * In case the parentLocation includes a tag param either use this tag param
	 * or set the default tag param or do nothing.
	 * 
	 */
	protected final URI adaptURLParamsInResolvedRepositoryImportURI(
			URI parentLocation, URI resolvedImportURI) {
		URI newImportURI = resolvedImportURI;
		// Only URIs with the repository scheme prefix get a tag; all others pass through
		// unchanged.
		if (newImportURI.toString().startsWith("inubitrepository:/")) {
			String tagParamToUse = null;
			if (parentLocation != null) {
				tagParamToUse = UrlUtil.getURLParam(parentLocation.toString(), "tag");
			}
			// The parent's tag takes precedence over the configured default, so an import stays on
			// the same tag as the document that imports it; with neither tag, the URI is left as
			// it is.
			if (tagParamToUse == null) {
				tagParamToUse = this.getTagName();
			}
			if (tagParamToUse != null) {
				String newLocation = null;
				// A URI that already has a query, for example one ending in ?a=1, gets &tag=t
				// appended; otherwise ?tag=t is appended.
				if (newImportURI.toString().contains("?")) {
					newLocation = newImportURI.toString() + "&tag=" + tagParamToUse;
				}
				else {
					newLocation = newImportURI.toString() + "?tag=" + tagParamToUse;
				}
				// If the extended string does not parse, the unadapted URI is returned.
				try {
					newImportURI = UrlUtil.createURIFromURLString(newLocation);
					
				} catch (URISyntaxException e) {
					Tracer.debug("adaptResolvedImportURI()", e);
				}
			}
		}
		return newImportURI;
	}
	
	
	/**
	 * implementation - tries to open an InputStream for location and then create an LSInput embedding this stream
	 */
	@Override
	public LSInput resolveResource(URI resolvedImportURI) {
		if (resolvedImportURI == null) {
			return null;
		}
		Tracer.debug("resolveResource() location: " + resolvedImportURI.toString());
	    // The W3C xml.xsd is read from a resource bundled beside WSDLDefinition, and its system ID
	    // stays the original URI.
	    if ("http://www.w3.org/2001/xml.xsd".equals(resolvedImportURI.toString())) {
	    	LSInput lsInput = new LSInputImpl();
	    	lsInput.setByteStream(WSDLDefinition.class.getResourceAsStream("xml.xsd"));
	    	lsInput.setSystemId(resolvedImportURI.toString());
	        lsInput.setEncoding("UTF-8");
	    	return lsInput;
	    }
		try {
			// The stream is opened through getURLInputStream, so the base class's credentials and
			// SSL provider apply; the system ID is the URL form of the location.
			URL locationURL = UrlUtil.getURL(resolvedImportURI.toString());
			LSInput lsInput = new LSInputImpl();
			lsInput.setByteStream(getURLInputStream(locationURL));
			lsInput.setSystemId(locationURL.toString());
			return lsInput;
		} catch (MalformedURLException e) {
			Tracer.warn("resolveResource()", e);
		} catch (IOException e) {
			Tracer.warn("resolveResource()", e);
		}
		// Malformed URLs and I/O failures are logged at warn level and return null.
		return null;
	}
	
	/**
	 * implementation - tries to open an InputStream for location
	 */
	@Override
	public final InputStream getImportInputStream(URI resolvedImportURI) {
		if (resolvedImportURI == null) {
			return null;
		}
		Tracer.debug("getImportInputStream() location: " + resolvedImportURI.toString());
	    LSInput lsInput = this.resolveResource(resolvedImportURI);
	    // resolveResource can be overridden, so its stream is used first; the direct URL open
	    // below runs only when it returned no input or no stream.
	    if (lsInput != null && lsInput.getByteStream() != null) {
	    	return lsInput.getByteStream();
	    }
		try {
			URL locationURL = UrlUtil.getURL(resolvedImportURI.toString());
			return getURLInputStream(locationURL);
		} catch (MalformedURLException e) {
			Tracer.warn("getImportInputStream()", e);
		} catch (IOException e) {
			Tracer.warn("getImportInputStream()", e);
		}
		return null;
	}

	/**
	 * implementation - tries to read the document given by location
	 */
	@Override
	public Document getImportDocument(URI resolvedImportURI) {
		if (resolvedImportURI == null) {
			return null;
		}
		Tracer.debug("getImportDocument() location:" + resolvedImportURI.toString());
		try {
			// Same order as getImportInputStream: the resolved input's stream is parsed first,
			// otherwise the URL is opened and parsed directly; each of the three caught exception
			// types is logged and returns null.
			LSInput lsInput = this.resolveResource(resolvedImportURI);
		    if (lsInput != null && lsInput.getByteStream() != null) {
		    	return XmlUtil.getDocument(lsInput.getByteStream());
		    }
			URL locationURL = UrlUtil.getURL(resolvedImportURI.toString());
			return XmlUtil.getDocument(getURLInputStream(locationURL));
		} catch (MalformedURLException e) {
			Tracer.warn("getImportDocument()", e);
		} catch (VelnonexException e) {
			Tracer.warn("getImportDocument()", e);
		} catch (IOException e) {
			Tracer.warn("getImportDocument()", e);
		}
		return null;
	}

	public final void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public final String getTagName() {
		return tagName;
	}
}
