package com.velnonex.ibis.plugins.webservice;

import java.net.HttpCookie;
import java.net.URI;

/**
 * Encapsulates the short, semantic-free cookie name with additional
 * identification information in order to make the cookie globally
 * unique.
 *
 */
public class CookieWithURI {
	
	private final HttpCookie cookie;
	
	private final URI uri;
	
	/**
	 * Both references are kept as given, without copying. The cookie together with its URI is what
	 * identifies it, not the cookie name alone.
	 */
	public CookieWithURI(HttpCookie cookie, URI uri) {
		this.cookie = cookie;
		this.uri = uri;
	}

	public HttpCookie getCookie() {
		return cookie;
	}

	public URI getUri() {
		return uri;
	}

}
