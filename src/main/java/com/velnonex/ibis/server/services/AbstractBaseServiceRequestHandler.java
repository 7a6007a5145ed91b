/*
 * Base for request handlers. The constructor stores the request, then parses its raw file name
 * into a request ID and an optional parameter part, and passes the file type to an overridable
 * hook. Subclass overrides of the two parse hooks run during this super constructor, before any
 * subclass field initializers.
 */
package com.velnonex.ibis.server.services;

import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

public class AbstractBaseServiceRequestHandler<T extends DownloadServiceRequest> {
	
	private final T request;
	private String requestID = "";

	public AbstractBaseServiceRequestHandler(T request) throws VelnonexException {
		this.request = request;
		init();
	}
	
	private void init() throws VelnonexException {
		parseFileName(this.getRequest().getRawFileName());
		parseFileType(this.getRequest().getFileType());
	}

	/**
	 * Works on the raw, not lowercased, name and splits at the first '@', so "abc@x@y" gives
	 * requestID "abc" and content "x@y". With no '@' the whole name is the ID, and an unset name
	 * leaves the ID empty.
	 */
	private void parseFileName(String fileNameWithParams) throws VelnonexException {
		if(StringUtil.isSet(fileNameWithParams)) {
			if(fileNameWithParams.contains("@")) {
				// parse name and name content
				int idx = fileNameWithParams.indexOf("@");
				this.requestID = fileNameWithParams.substring(0, idx);
				parseFileNameContent(fileNameWithParams.substring(idx + 1));
			} else {
				// no parameters: the whole file name is the request id
				this.requestID = fileNameWithParams;
			}
		}
	}
	
	protected void parseFileNameContent(String fileNameContent) throws VelnonexException {
		// default do nothing
	}
	
	protected void parseFileType(String fileTypeWithParams) throws VelnonexException {
		// default do nothing
	}
	
	public T getRequest() {
		return this.request;
	}

	public String getRequestID() {
		return this.requestID;
	}

	@Override
	public String toString() {
		return this.getRequestID() + ":" + this.getRequest().toString();
	}
}
