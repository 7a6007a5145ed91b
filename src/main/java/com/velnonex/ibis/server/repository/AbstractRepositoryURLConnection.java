/*
 * Read-only base URLConnection for repository URLs. Its content is the input stream a subclass
 * supplies, and it reports no header fields. The header-based getters still go through the
 * URLConnection helpers, which call the overridden getHeaderField and so fall back to their
 * defaults.
 */
package com.velnonex.ibis.server.repository;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownServiceException;
import java.util.Collections;
import java.util.Map;

/**
 * Abstract class containing all basic methods for integrating URLConnection with a repository
 * 
 *
 */
public abstract class AbstractRepositoryURLConnection extends URLConnection {

	protected AbstractRepositoryURLConnection(URL url) {
		super(url);
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		throw new UnknownServiceException("Writing to the repository is not supported");
	}
	
	@Override
	public Object getContent() throws IOException {
		return getInputStream();
	}
	
	@Override
	public Object getContent(Class[] classes) throws IOException {
		// The stream is returned only if it is an instance of one of the requested classes, so
		// InputStream.class matches. Otherwise the result is null, and an empty array also gives
		// null.
		Object obj = getContent();
		for(int i=0;i<classes.length;i++) {
			if(classes[i].isInstance(obj)) {
				return obj;
			}
		}
		return null;
	}
	
	@Override
	public int getContentLength() {
		// getHeaderField returns null here, so the inherited helper falls back to -1 and the
		// length is unknown unless a subclass overrides the header lookup.
		return getHeaderFieldInt("content-length", -1);
	}
	
	@Override
	public String getContentType() {
		return getHeaderField("content-type");
	}
	
	@Override
	public String getContentEncoding() {
		return getHeaderField("content-encoding");
	}
	
	@Override
	public long getExpiration() {
		return getHeaderFieldDate("expires", 0);
	}
	
	@Override
	public long getDate() {
		return getHeaderFieldDate("date", 0);
	}
	
	@Override
	public long getLastModified() {
		return getHeaderFieldDate("last-modified", 0);
	}
	
	@Override
	public String getHeaderField(int index) {
		return null; //Not a HTTP conformed URLConnection!
	}
	
	@Override
	public String getHeaderField(String key) {
		return null; //Not a HTTP conformed URLConnection!
	}
	
	@Override
	public Map getHeaderFields() {
		return Collections.EMPTY_MAP; //Not a HTTP conformed URLConnection!
	}
	
	@Override
	public int getHeaderFieldInt(String key, int defValue) {
		return super.getHeaderFieldInt(key, defValue);
	}
	
	@Override
	public long getHeaderFieldDate(String key, long defValue) {
		return super.getHeaderFieldDate(key, defValue);
	}
	
	@Override
	public String getHeaderFieldKey(int index) {
		return null; //Not a HTTP conformed URLConnection!
	}

}
