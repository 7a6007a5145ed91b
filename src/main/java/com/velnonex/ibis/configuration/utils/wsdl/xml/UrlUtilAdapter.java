package com.velnonex.ibis.configuration.utils.wsdl.xml;

import com.velnonex.ibis.utils.UrlUtil;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * adapts the static methods of {@link UrlUtil} to the {@link UrlUtils} interface
 */
public class UrlUtilAdapter implements UrlUtils {

	/**
	 * Delegates unchanged, so resolution rules and exceptions are those of UrlUtil.
	 */
	public URL getLocationURL(URL base, String locationURI) throws MalformedURLException {
		return UrlUtil.getLocationURL(base, locationURI);
	}
}
