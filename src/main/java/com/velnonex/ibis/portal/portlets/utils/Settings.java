package com.velnonex.ibis.portal.portlets.utils;

import java.util.Enumeration;
import java.util.Vector;

import javax.portlet.PortletConfig;
import javax.portlet.PortletContext;
import javax.portlet.PortletPreferences;

/**
 * Class representing the current settings of a portlet, a portlet can have a
 * list of connections to servers.
 */
public class Settings {

	/**
	 * Used when no refreshInterval init parameter is present.
	 */
	public static final int REFRESH_INTERVALL = 180;
	protected PortletContext pContext;
	protected PortletPreferences pPrefs;
	private int refreshIntervall = REFRESH_INTERVALL;
	private Vector<ServerConnectionSetting> servers = new Vector<ServerConnectionSetting>();

	public Settings(PortletContext context) {
		pContext = context;
	}

	/**
	 * loads settings from the portlet context
	 */

	public void init(PortletPreferences prefs, PortletConfig config) {
		pContext.log("init");
		pPrefs = prefs;
		// Cleared first so calling init again does not duplicate servers. refreshIntervall is not
		// reset and keeps its earlier value when the parameter is absent.
		servers.clear();
		Enumeration configNames = config.getInitParameterNames();
		while (configNames.hasMoreElements()) {
			String name = (String) configNames.nextElement();
			String value;
			pContext.log("prefsName:" + name);
			if (name.startsWith("velnonexIS_")) {
				ServerConnectionSetting s = new ServerConnectionSetting();
				// 11 is the length of "velnonexIS_", so "velnonexIS_prod" gives the server name "prod".
				s.setName(name.substring(11, name.length()));
				value = config.getInitParameter(name);
				if (value != null) {
					// The value has the form login:password@url. Login ends at the first ':' and
					// the URL starts after the last '@', so "u:p@x@host" gives login "u", password
					// "p@x" and URL "host". Without ':' before the last '@', substring throws.
					int index1 = value.indexOf(":");
					String login = value.substring(0, index1);
					int index2 = value.lastIndexOf("@");
					pContext.log("index1:" + index1);
					pContext.log("index2:" + index2);
					String password = value.substring(index1 + 1, index2);
					String serverURL = value.substring(index2 + 1);

					s.setServerURL(serverURL);
					s.setLogin(login);
					s.setPassword(password);
					pContext.log("name:" + name);
					pContext.log("serverURL:" + serverURL);
					pContext.log("login:" + login);
					servers.add(s);
				} else {
					pContext.log("Error: no value found for key:" + name);
				}
			}
			// now we read the refresh interval
			if (name.equals("refreshInterval")) {
				// A non-numeric value throws NumberFormatException out of init.
				refreshIntervall = Integer.parseInt(config.getInitParameter(name));
				pContext.log("refreshInterval:" + refreshIntervall);
			}
		}
	}

	/**
	 * retrieve all available server connection settings
	 */
	public Vector<ServerConnectionSetting> getServers() {
		return servers;
	}

	/**
	 * returns the server connection setting for a server
	 * 
	 * @param serverName
	 * @return the ServerConnectionSettings
	 */
	public ServerConnectionSetting getServerConnectionSetting(String serverName) {
		// Matches names without regard to case, returns the first match among duplicates, and
		// returns null when nothing matches.
		for (int i = 0; i < servers.size(); i++) {
			ServerConnectionSetting serverConnectionSetting = servers.elementAt(i);
			if (serverConnectionSetting.getName().equalsIgnoreCase(serverName))
				return serverConnectionSetting;
		}
		return null;
	}

	public int getRefreshIntervall() {
		return refreshIntervall;
	}

	/**
	 * Store the settings of this portlet
	 */
	public void store() {
		pContext.log("store()");
		try {
			// Failures are only logged. The caller is not told that storing failed.
			pPrefs.store();
		} catch (Exception ex) {
			pContext.log("Error", ex);
		}
	}
}
