/*
 * A plain holder with no checks. All three fields stay unset (status code 0, texts null) until the
 * caller fills them through the setters, and the getters return exactly what was set.
 */
package com.velnonex.ibis.plugins;

/**
 * The answer of a remote connector: HTTP status code and reason phrase, and the response data
 * (the "entity" or "status" field of its JSON body).
 */
public class IBISRemoteConnectorResponse {

	private int statusCode;
	private String statusMessage;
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
