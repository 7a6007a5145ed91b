/*
 * Reads WSDL imports from the repository when their URL starts with the server URL followed by the
 * repository servlet path, and reads all other URLs through the inherited connection handling. The
 * repository file path is the URL path with that servlet prefix stripped. It is read through
 * GenericRepositoryAccess as a fixed server-side user with no tag.
 */
package com.velnonex.ibis.configuration.utils.wsdl.xml;

import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.webservice.EndpointWSDLDefinition;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;

/**
 * overrides {@link #getURLInputStream(java.net.URL)}
 * to get WSDL imports from a Repository
 */
public class RepositoryWSDLLocator extends DefaultWSDLLocator implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final IBISTracer Tracer = IBISTracer.getTracer(RepositoryWSDLLocator.class);

	// have access to entire repository
	private static final String SERVERSIDE_REPOSITORY_USER = "root";

	private static final String REPOSITORY_URL_ROOTDIR = "/ibis/servlet/Repository/";


	@Override
	protected InputStream getURLInputStream(URL url) throws IOException {
		// Repository URLs bypass the inherited connection handling, so credentials and the SSL
		// provider play no part for them.
		if (isRepositoryURL(url)) {
			String filePath = getRepositoryFilePath(url);
			String tagName = null;

			return GenericRepositoryAccess.getInstance(SERVERSIDE_REPOSITORY_USER).getInputStream(filePath, tagName);
		}

		return super.getURLInputStream(url);
	}

	/**
	 * @param url
	 * @return whether the URL is a Repository URL - checked against the "base-url" (cf. {@link EndpointWSDLDefinition#getServerUrl()})
	 */
	private boolean isRepositoryURL(URL url) {
		if (url != null &&
				url.toString().startsWith(EndpointWSDLDefinition.getServerUrl() + REPOSITORY_URL_ROOTDIR)) {
			return true;
		}
		return false;
	}

	private String getRepositoryFilePath(URL url) {
		String urlPath = url.getPath();

		// For example "/ibis/servlet/Repository/wsdl/a.xsd" becomes "wsdl/a.xsd". Any query string
		// is not part of getPath and is dropped.
		if (urlPath.startsWith(REPOSITORY_URL_ROOTDIR)) {
			urlPath = urlPath.substring(REPOSITORY_URL_ROOTDIR.length());
		}
		return urlPath;
	}
}
