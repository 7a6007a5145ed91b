/*
 * Checked exception carrying a message and the underlying cause; SchemaUtils throws it with a null
 * cause when no WSDL document is given.
 */
package com.velnonex.ibis.configuration.utils.xmlinst.xsd;

/**
 * The schemas of a WSDL could not be read or compiled.
 */
public class SchemaException extends Exception {

	private static final long serialVersionUID = 1L;

	public SchemaException(String message, Throwable cause) {
		super(message, cause);
	}
}
