/*
 * Holds the connection data of one deployment target: url, login, password and user or group, plus
 * a display name and a selection flag. Host and port are parsed from the url on each call, and a
 * target named "local" is treated as not deployable.
 */
package com.velnonex.ibis.server.repository;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.net.MalformedURLException;
import java.net.URL;

public class RemoteSystem {

	private static final IBISTracer Tracer = IBISTracer
			.getTracer(RemoteSystem.class);

	private static final String LOCAL_DEPLOYMENT_TARGET = "local";

	private final String url;
	private final String login;
	private final String password;
	private String userOrGroup;
	private boolean isSelected = false;
	/**
	 * Starts empty, so canDeployToRemoteSystem returns true until a name is set.
	 */
	private String name = "";

	public RemoteSystem(String _url, String _login, String _password,
			String _userOrGroup) {
		url = _url;
		login = _login;
		password = _password;
		userOrGroup = _userOrGroup;

	}

	public String getLogin() {
		return login;
	}

	public String getPassword() {
		return password;
	}

	public String getUrl() {
		return url;
	}

	public String getUserOrGroup() {
		return userOrGroup;
	}

	/**
	 * Returns an empty string for an unset or malformed url and otherwise the host part, e.g.
	 * "srv" for a url with host srv and port 8080.
	 */
	public String getHostName() {
		if (StringUtil.isNotSet(getUrl())) {
			return "";
		}

		String hostName = "";
		try {
			hostName = new URL(getUrl()).getHost();
		} catch (MalformedURLException e) {
			Tracer.info("getRemoteSystemNameFromURL()", e);
			return "";
		}

		return hostName;
	}

	/**
	 * Returns 0 for an unset or malformed url, while a url without an explicit port gives -1 from
	 * URL.getPort.
	 */
	public int getPortNumber() {
		if (StringUtil.isNotSet(getUrl())) {
			return 0;
		}

		int portNumber = 0;
		try {
			portNumber = new URL(getUrl()).getPort();
		} catch (MalformedURLException e) {
			Tracer.info("getPortNumber()", e);
		}

		return portNumber;
	}

	public String getRemoteSystemName() {
		// Joins host and port, e.g. "srv:8080", or ":0" when the url is unset.
		return getHostName() + ":" + getPortNumber();
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	public String toString() {
		// The password is left out of this text.
		return "[URL=" + getUrl() + "; Login=" + getLogin() + "; User/Group="+ getUserOrGroup() + "]";
	}

	public boolean canDeployToRemoteSystem() {
		// The comparison ignores case, so a target named "Local" is also excluded from deployment.
		return !getName().equalsIgnoreCase(LOCAL_DEPLOYMENT_TARGET);
	}

	public void setUserOrGroup(String userOrGroup) {
		this.userOrGroup = userOrGroup;
	}
}
