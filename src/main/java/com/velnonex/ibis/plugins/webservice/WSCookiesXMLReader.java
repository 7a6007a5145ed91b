/*
 * Turns one cookie XML element into an HttpCookie paired with the URI it belongs to. Attributes
 * the element lacks are filled from that URI: the domain from its host, the path from the
 * directory of its path, and the ports from its port or the scheme default. WSCookieManager calls
 * it once per element when loading a cookies document and skips null results.
 */
package com.velnonex.ibis.plugins.webservice;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;

import org.dom4j.Element;

public class WSCookiesXMLReader {

	private static final IBISTracer Tracer = IBISTracer.getTracer(WSCookiesXMLReader.class);
	
	public CookieWithURI parseCookieElement(Element cookieElement) {
		
		String uriString = cookieElement.attributeValue("uri");
		
		if (StringUtil.isNotSet(uriString) && StringUtil.isSet(cookieElement.attributeValue("domain"))) {
			uriString = "http://" + cookieElement.attributeValue("domain");
		}
		
		URI uri = null;
		try {
			// A URI syntax error leaves uri null, so the cookie is skipped below.
			uri = StringUtil.isSet(uriString) ? new URI(uriString) : null;
		} catch (URISyntaxException e) {
			Tracer.debug("parseCookieElement: error parsing uri", e);
		}

		if (uri == null) {
			Tracer.warn("skipping cookie because neither 'uri' nor 'domain' is set");
			return null;
		}
		
		String name = cookieElement.attributeValue("name");
		String value = cookieElement.getText();
		HttpCookie cookie = new HttpCookie(name, value);
		
		String domain = cookieElement.attributeValue("domain");
		if (StringUtil.isNotSet(domain)) {
			// Without a domain attribute, the cookie is scoped to the URI's host.
			domain = uri.getHost();
		}
		cookie.setDomain(domain);
		
		String versionString = cookieElement.attributeValue("version");
		// Only versions 0 and 1 are applied; any other value keeps HttpCookie's default version.
		if (StringUtil.isSet(versionString) && (versionString.equals("0") || versionString.equals("1"))) {
			cookie.setVersion(Integer.parseInt(versionString));
		}
		
		String path = cookieElement.attributeValue("path");
		if (StringUtil.isNotSet(path)) {
			// Defaults to the directory of the URI path. For example, /svc/orders becomes /svc/,
			// /orders becomes /, an empty path becomes /, and /svc/ is kept.
			path = uri.getPath();
			if (!path.endsWith("/")) {
				int i = path.lastIndexOf("/");
				if (i > 0) {
					path = path.substring(0, i) + "/";
				}
				else {
					path = "/";
				}
			}
		}
		cookie.setPath(path);
		
		//portlist String
		String ports = cookieElement.attributeValue("ports");
		if (ports != null) {
			int port = uri.getPort();
			if (port == -1) {
				port = "https".equals(uri.getScheme()) ? 443 : 80;
			}
			if (ports.isEmpty()) {
				ports = "" + port;
			}
			else if (!isInPortList(ports, port)) {
				// A port list that omits the URI port is only logged; the cookie is still
				// returned.
				Tracer.debug("parseCookieElement: ports string '" + ports + "' does not contain uri port '" + port
						+ "'; this will cause the Cookie to not be accepted in the cookie store");
			}
		}
		cookie.setPortlist(ports);

		String httpOnly = cookieElement.attributeValue("httpOnly");
		if (StringUtil.isSet(httpOnly) && httpOnly.equalsIgnoreCase("true")) {
			cookie.setHttpOnly(true);
		}
		
		String secure = cookieElement.attributeValue("secure");
		if (StringUtil.isSet(secure) && secure.equalsIgnoreCase("true")) {
			cookie.setSecure(true);
		}

		return new CookieWithURI(cookie, uri);
	}

	/**
	 * Checks whether the given port is contained in the comma-separated port list.
	 */
    private static boolean isInPortList(String lst, int port) {
        // Walks the comma-separated entries and skips any that are not numbers. For example,
        // "80,443" with port 443 parses 80 in the loop and then matches 443 in the tail check.
        int i = lst.indexOf(",");
        int val = -1;
        while (i > 0) {
            try {
                val = Integer.parseInt(lst.substring(0, i));
                if (val == port) {
                    return true;
                }
            } catch (NumberFormatException numberFormatException) {
            }
            lst = lst.substring(i + 1);
            i = lst.indexOf(",");
        }
        // Checks the last entry, which has no trailing comma and so is never reached by the loop.
        if (!lst.isEmpty()) {
            try {
                val = Integer.parseInt(lst);
                if (val == port) {
                    return true;
                }
            } catch (NumberFormatException numberFormatException) {
            }
        }
        return false;
    }
}
