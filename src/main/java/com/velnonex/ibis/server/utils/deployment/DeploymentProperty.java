/*
 * Holds a property name fixed at construction, plus a system name and value that are set later and
 * stay null until then.
 */
package com.velnonex.ibis.server.utils.deployment;

/**
 * A module property of a "Deploy" response and the value it takes on the named target system.
 */
public class DeploymentProperty {

	private final String name;

	/**
	 * Set separately from systemValue; nothing ties the two together.
	 */
	private String systemName;

	private String systemValue;

	public DeploymentProperty(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getSystemName() {
		return systemName;
	}

	public void setSystemName(String systemName) {
		this.systemName = systemName;
	}

	public String getSystemValue() {
		return systemValue;
	}

	public void setSystemValue(String systemValue) {
		this.systemValue = systemValue;
	}
}
