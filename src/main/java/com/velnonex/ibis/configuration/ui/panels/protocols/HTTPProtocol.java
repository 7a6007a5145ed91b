package com.velnonex.ibis.configuration.ui.panels.protocols;

/**
 * Class for the HTTP protocol
 */
public class HTTPProtocol extends Protocol {

	/**
	 * Creates the HTTP protocol
	 */
	public HTTPProtocol() {
		// Only the lowercase name "http" is registered in the factory; there is no "HTTP" key.
		super("http", 8000);
	}

}
