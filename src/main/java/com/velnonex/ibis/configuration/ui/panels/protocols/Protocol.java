package com.velnonex.ibis.configuration.ui.panels.protocols;

/**
 * Class for a supported protocol
 */
public class Protocol {

	/**
	 * Name of the protocol
	 */
	private final String name;

	/**
	 * Default port that should be used by the protocol
	 */
	private int defaultPort;

	/**
	 * Constructor for initializing the protocol
	 *
	 * @param name the name of the protocol
	 * @param defaultPort the default port used by the protocol
	 */
	public Protocol(String name, int defaultPort) {
		this.name = name;
		setDefaultPort(defaultPort);
	}

	/**
	 * Methode for getting the name of the protocol
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Methode for getting the default port of the protocol
	 *
	 * @return the default port
	 */
	public int getDefaultPort() {
		return defaultPort;
	}

	/**
	 * Returns the bare name, so any component that renders this object shows "ftp" rather than an
	 * object id.
	 */
	@Override
	public String toString() {
		return getName();
	}

	/**
	 * Methode for setting the default port of the protocol
	 *
	 * @param defaultPort the default port to be set
	 */
	public void setDefaultPort(int defaultPort) {
		// The default port stays mutable, while the name is final because it is the factory lookup
		// key.
		this.defaultPort = defaultPort;
	}

	/**
	 * Methode for getting the old name of the protocol in uppercase
	 *
	 * @return the original name in uppercase
	 */
	public String getOldName() {
		// Uppercase form of the name, e.g. "sftp" becomes "SFTP". The factory registers it as a
		// second lookup key.
		return getName().toUpperCase();
	}

}
