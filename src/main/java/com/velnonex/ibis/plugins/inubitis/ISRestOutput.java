/*
 * A mutable result bean. Status starts at 0 and message at null until whoever reads the servlet's
 * answer sets them.
 */
package com.velnonex.ibis.plugins.inubitis;

/**
 * The answer of the IS connector servlet: HTTP status code and response body.
 */
public class ISRestOutput {

	private int status;
	private String message;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
