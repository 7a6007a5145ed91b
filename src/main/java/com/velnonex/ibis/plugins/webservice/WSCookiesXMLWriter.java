/*
 * Turns one HttpCookie and the URI it belongs to into a dom4j Cookie element that has no parent.
 * The element's attributes hold the cookie's metadata and its text holds the cookie's value. The
 * attribute and element name constants are package-visible, so other code in this package can use
 * the same names.
 */
package com.velnonex.ibis.plugins.webservice;

import java.net.HttpCookie;
import java.net.URI;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class WSCookiesXMLWriter
{
	private static final String ELEMENTNAME_COOKIE = "Cookie"; //$NON-NLS-1$
	static final String ELEMENTNAME_COOKIES = "Cookies"; //$NON-NLS-1$

	static final String ATTRIBUTENAME_URI = "uri"; //$NON-NLS-1$
	static final String ATTRIBUTENAME_NAME = "name"; //$NON-NLS-1$
	static final String ATTRIBUTENAME_DOMAIN = "domain"; //$NON-NLS-1$
	static final String ATTRIBUTENAME_PATH = "path"; //$NON-NLS-1$
	static final String ATTRIBUTENAME_VERSION = "version"; //$NON-NLS-1$
	static final String ATTRIBUTENAME_PORTS = "ports"; //$NON-NLS-1$
	static final String ATTRIBUTENAME_HTTPONLY = "httpOnly"; //$NON-NLS-1$
	static final String ATTRIBUTENAME_SECURE = "secure"; //$NON-NLS-1$


	/**
	 * The element is created through DocumentHelper with no owning document. uri must be non-null
	 * because toString is called on it.
	 */
	public Element createCookieElement(HttpCookie cookie, URI uri)
	{
		Element cookieElement = DocumentHelper.createElement(ELEMENTNAME_COOKIE);

		cookieElement.addAttribute(ATTRIBUTENAME_URI, uri.toString());
		cookieElement.addAttribute(ATTRIBUTENAME_NAME, cookie.getName());
		cookieElement.addAttribute(ATTRIBUTENAME_DOMAIN, cookie.getDomain());
		cookieElement.addAttribute(ATTRIBUTENAME_PATH, cookie.getPath());

		// A missing version attribute therefore means version 1. For example, version 0 is written
		// as "0", while version 1 leaves the attribute out.
		if (cookie.getVersion() != 1)
		{
			// add only if important/non-default
			cookieElement.addAttribute(ATTRIBUTENAME_VERSION, Integer.toString(cookie.getVersion()));
		}

		cookieElement.addAttribute(ATTRIBUTENAME_HTTPONLY, Boolean.toString(cookie.isHttpOnly()));
		cookieElement.addAttribute(ATTRIBUTENAME_SECURE, Boolean.toString(cookie.getSecure()));

		// The ports attribute is written only when the cookie has a port list.
		if (cookie.getPortlist() != null)
		{
			cookieElement.addAttribute(ATTRIBUTENAME_PORTS, cookie.getPortlist());
		}

		// The value goes into the element text, not into an attribute.
		cookieElement.setText(cookie.getValue());

		return cookieElement;
	}
}
