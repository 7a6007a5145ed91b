/*
 * Gives subclasses one overridable hook that turns a URL into an InputStream; the default just
 * opens the URL, and the caller must close the returned stream.
 */
package com.velnonex.ibis.utils.xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Base of the locators that load imported documents (WSDL, XSD) by URL; subclasses may read some
 * URLs from elsewhere (e.g. the repository).
 */
public abstract class BaseLocator {

	/**
	 * @return the content of the URL
	 */
	protected InputStream getURLInputStream(URL url) throws IOException {
		return url.openStream();
	}
}
