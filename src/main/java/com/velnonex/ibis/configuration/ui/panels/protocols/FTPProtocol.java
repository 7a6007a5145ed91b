package com.velnonex.ibis.configuration.ui.panels.protocols;

/**
 * Class for the FTP protocol
 */
public class FTPProtocol extends Protocol {

	/**
	 * Creates the FTP protocol
	 */
	public FTPProtocol() {
		// Registered in ProtocolFactory under both "ftp" and its uppercase old name "FTP".
		super("ftp", 21);
	}

}
