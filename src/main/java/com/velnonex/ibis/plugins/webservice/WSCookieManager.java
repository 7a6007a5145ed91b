/*
 * Keeps the cookies of web-service calls in a java.net.CookieManager that accepts all cookies and
 * is created only when the first cookies arrive. Cookies come in from a saved XML document, parsed
 * per element by WSCookiesXMLReader, or from Set-Cookie response headers. They go out into request
 * headers for a URI, or back into an XML document through WSCookiesXMLWriter. While the manager is
 * still null, requests get no cookies, isEmpty is true and the exported document is an empty
 * Cookies element.
 */
package com.velnonex.ibis.plugins.webservice;

import com.velnonex.ibis.utils.IBISTracer;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class WSCookieManager {

	private static final IBISTracer Tracer = IBISTracer.getTracer(WSCookieManager.class);
	
	private CookieManager cookieManager;
	
	
	private void initCookieManagerIfNeeded() {
		if (cookieManager == null) {
			// A null store makes CookieManager use its default in-memory store.
			cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
		}
	}
	
	public void addCookiesFromCookiesDocument(Document cookiesDocument) {
		// The root element must have content, so an empty Cookies root does not create the
		// manager.
		if (cookiesDocument != null && cookiesDocument.getRootElement() != null && cookiesDocument.getRootElement().hasContent()) {
			initCookieManagerIfNeeded();
			WSCookiesXMLReader wsCookiesXMLReader = new WSCookiesXMLReader();
			List<Element> cookieElements = cookiesDocument.getRootElement().elements();
			for (Element cookieElement: cookieElements) {
				CookieWithURI cookieWithURI = wsCookiesXMLReader.parseCookieElement(cookieElement);
				// Elements the reader cannot place under a URI come back null and are skipped.
				if (cookieWithURI != null) {
					cookieManager.getCookieStore().add(cookieWithURI.getUri(), cookieWithURI.getCookie());
				}
			}
		}
		else if (Tracer.isDebugEnabled()) {
			Tracer.debug("addCookiesFromCookiesDocument: given cookiesDocument is empty or does not contain cookies");
		}
	}
	
	public void addCookiesFromHeadersMap(Map<String, List<String>> responseHeaders, String requestURI) {
		// Returning before creating the manager keeps it null when a response sets no cookies. The
		// header names are matched case-insensitively.
		if (!containsSetCookieHeader(responseHeaders)) {
			return;
		}
		// An invalid URI throws IllegalArgumentException before the manager is created.
		URI uri = getUriFromUriString(requestURI);
		initCookieManagerIfNeeded();
		try {
			cookieManager.put(uri, responseHeaders);
		}
		catch (IOException e) {
			// A header that fails to store is only logged, so the call never fails on bad cookies.
			Tracer.debug("addCookiesFromHeadersMap", e);
		}
	}
	
	public boolean putCookiesInRequestHeadersMap(String requestURI, Map<String, List<String>> requestHeadersMap) {
		if (cookieManager == null) {
			return false;
		}
		URI uri = getUriFromUriString(requestURI);
		
		Map<String, List<String>> cookiesMap;
		try {
			// An empty map is passed as the request headers, so the result holds only the cookie
			// headers for this URI.
			cookiesMap = cookieManager.get(uri, Collections.<String, List<String>>emptyMap());
		}
		catch (IOException e) {
			return false;
		}
		
		if (cookiesMap != null && !cookiesMap.isEmpty() && cookiesMap.get("Cookie") != null && !cookiesMap.get("Cookie").isEmpty()) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("putCookiesInRequestHeadersMap: adding " + cookiesMap.size() + " cookie(s)");
			}
			// putAll replaces any Cookie entry already in the request map instead of appending to
			// it.
			requestHeadersMap.putAll(cookiesMap);
			return true;
		}
		
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("putCookiesInRequestHeadersMap: no cookies added");
		}
		
		return false;
	}
	
	public boolean isEmpty() {
		return cookieManager == null || cookieManager.getCookieStore().getCookies().isEmpty();
	}
	
	public Document getCookiesDocument() {
		Element cookiesElement = DocumentHelper.createElement("Cookies");
		if (cookieManager != null) {
			Set<HttpCookie> cookiesAlreadyAdded = new HashSet<HttpCookie>();
			for (URI uri: cookieManager.getCookieStore().getURIs()) {
				//Regard all cookies (http and https) for uri as one set, since otherwise duplicate cookies and wrong usage might occur
				List<HttpCookie> httpCookiesForUri = cookieManager.getCookieStore().get(uri);
				addToCookiesElement(httpCookiesForUri, uri, cookiesElement, cookiesAlreadyAdded);
				// Cookies kept under the host's https URI are also written out, labelled with the
				// plain URI. The shared seen-set stops a cookie found under both URIs from being
				// written twice.
				URI httpsURI = getHttpsURIOrNull(uri);
				if (httpsURI != null) {
					List<HttpCookie> httpsCookies = cookieManager.getCookieStore().get(httpsURI);
					addToCookiesElement(httpsCookies, uri, cookiesElement, cookiesAlreadyAdded);
				}
			}
		}
		return DocumentHelper.createDocument(cookiesElement);
	}
	
	private void addToCookiesElement(List<HttpCookie> cookiesForUri, URI uri, Element cookiesElement, Set<HttpCookie> cookiesAdded) {
		WSCookiesXMLWriter wsCookiesXMLWriter = new WSCookiesXMLWriter();
		for (HttpCookie cookie: cookiesForUri) {
			if (!cookiesAdded.contains(cookie)) {
				cookiesElement.add(wsCookiesXMLWriter.createCookieElement(cookie, uri));
				cookiesAdded.add(cookie);
			}
		}
	}
	
	private static boolean containsSetCookieHeader(Map<String, List<String>> responseHeaders) {
		if (responseHeaders != null) {
			for (String headerKey: responseHeaders.keySet()) {
				if (headerKey != null && (headerKey.equalsIgnoreCase("Set-Cookie2") || headerKey.equalsIgnoreCase("Set-Cookie"))) {
					return true;
				}
			}
		}
		return false;
	}
	
	private static URI getUriFromUriString(String requestURI) {
		try {
			return new URI(requestURI);
		}
		catch (URISyntaxException e) {
			Tracer.debug("invalid uri: " + requestURI);
			throw new IllegalArgumentException("invalid uri: " + requestURI);
		}
	}

	private static URI getHttpsURIOrNull(URI uri) {
		try {
			return new URI("https", uri.getHost(), null, null, null);
		}
		catch (URISyntaxException e) {
			return null;
		}
	}
}
