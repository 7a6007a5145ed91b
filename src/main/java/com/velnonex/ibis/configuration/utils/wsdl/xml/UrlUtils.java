package com.velnonex.ibis.configuration.utils.wsdl.xml;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The URL helpers that the WSDL reader needs.
 */
public interface UrlUtils {

	/**
	 * @return the URL of the location, resolved against the base URL when it is relative
	 */
	URL getLocationURL(URL base, String locationURI) throws MalformedURLException;
}
