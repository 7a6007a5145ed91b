package com.velnonex.ibis.configuration.ui.panels.protocols;

/**
 * Class for the FTPS protocol
 */
public class FTPSProtocol extends Protocol {

	/**
	 * Creates the FTPS protocol
	 */
	public FTPSProtocol() {
		// The factory maps both "ftps" and the uppercase old name "FTPS" to this class.
		super("ftps", 21);
	}

}
