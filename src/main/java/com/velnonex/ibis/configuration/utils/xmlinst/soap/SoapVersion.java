/*
 * Holds SOAP 1.1 and 1.2 as two shared instances, each with a display name and an envelope
 * namespace.
 */
package com.velnonex.ibis.configuration.utils.xmlinst.soap;

/**
 * A SOAP version: the namespace of its envelope and the names of its fault parts.
 */
public final class SoapVersion {

	public static final SoapVersion _Soap11 = new SoapVersion("1.1", "http://schemas.xmlsoap.org/soap/envelope/");
	public static final SoapVersion _Soap12 = new SoapVersion("1.2", "http://www.w3.org/2003/05/soap-envelope");

	private final String name;
	private final String envelopeNamespace;

	/**
	 * The constructor is private, so _Soap11 and _Soap12 are the only instances and isSoap12 can
	 * compare by identity.
	 */
	private SoapVersion(String name, String envelopeNamespace) {
		this.name = name;
		this.envelopeNamespace = envelopeNamespace;
	}

	public String getEnvelopeNamespace() {
		return envelopeNamespace;
	}

	public boolean isSoap12() {
		return this == _Soap12;
	}

	@Override
	public String toString() {
		return "SOAP " + name;
	}
}
