/*
 * Mutable bean with a no-argument constructor holding one server connection; all four fields are
 * plain strings that start null and are stored as given.
 */
package com.velnonex.ibis.portal.portlets.utils;

/**
 * The connection of a portlet to one server: its name, URL, login and password.
 */
public class ServerConnectionSetting {

	private String name;
	private String serverURL;
	private String login;
	/**
	 * Held as plain text in memory, and getPassword returns it unchanged.
	 */
	private String password;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getServerURL() {
		return serverURL;
	}

	public void setServerURL(String serverURL) {
		this.serverURL = serverURL;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
