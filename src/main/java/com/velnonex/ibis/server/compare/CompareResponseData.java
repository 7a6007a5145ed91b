/*
 * Plain holder that callRemoteProcessEngine returns. The compare areas read only the response
 * data, and a fresh instance holds 0 and null until its setters run.
 */
package com.velnonex.ibis.server.compare;

/**
 * The answer of a remote process engine to a compare request: HTTP status and body.
 */
public class CompareResponseData {

	private int statusCode;
	private String statusMessage;
	/**
	 * The raw body text of the remote answer.
	 */
	private String responseData;

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public String getResponseData() {
		return responseData;
	}

	public void setResponseData(String responseData) {
		this.responseData = responseData;
	}
}
