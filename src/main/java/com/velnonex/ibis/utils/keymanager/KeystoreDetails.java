/*
 * Immutable value that holds a URL, a long date, and a certificate serial number and subject, all
 * set once in the constructor and read through getters.
 */
package com.velnonex.ibis.utils.keymanager;

public class KeystoreDetails {
	private final String url;
	private final long date;
	private final String serialNumber;
	private final String subject;

	public KeystoreDetails(String url, long date, String serialNumber, String subject) {
		this.url = url;
		this.date = date;
		this.serialNumber = serialNumber;
		this.subject = subject;
	}

	public String getUrl() {
	    return url;
    }

	public long getDate() {
	    return date;
    }

	public String getSerialNumber() {
	    return serialNumber;
    }

	public String getSubject() {
	    return subject;
    }
}
