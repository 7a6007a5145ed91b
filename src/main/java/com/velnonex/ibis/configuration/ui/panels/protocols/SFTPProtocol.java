package com.velnonex.ibis.configuration.ui.panels.protocols;

/**
 * Class for the SFTP protocol
 */
public class SFTPProtocol extends Protocol {

	/**
	 * Creates the SFTP protocol
	 */
	public SFTPProtocol() {
		// Registered as both "sftp" and "SFTP" in the factory.
		super("sftp", 22);	}

}
