/*
 * Reports HTTP 405 and adds an Allow header with the permitted methods before the shared error
 * response is written.
 */
package com.velnonex.ibis.utils.webdav;

import com.velnonex.ibis.utils.StringUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public class Status405Exception extends StatusException {

	private String methodsAllowed;
	
	public Status405Exception(String methodsAllowed) {
		super(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
		this.methodsAllowed = methodsAllowed;
	}

	@Override
	public void writeResponse(HttpServletResponse resp) throws IOException {
		// The header is added only when StringUtil.isSet accepts the list.
		if ( StringUtil.isSet(methodsAllowed)) {
			resp.addHeader("Allow", methodsAllowed);
		}
		super.writeResponse(resp);
	}	
	
	
}
