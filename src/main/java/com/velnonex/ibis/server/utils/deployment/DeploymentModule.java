/*
 * Named module of a deployment workflow that holds its properties. The name may carry an id in
 * parentheses, which the name and id getters split apart.
 */
package com.velnonex.ibis.server.utils.deployment;

import java.util.ArrayList;
import java.util.List;

public class DeploymentModule {

	private final List<DeploymentProperty> properties = new ArrayList<DeploymentProperty>();

	private String name;

	public DeploymentModule(String name) {
		setName(name);
	}

	private void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addProperty(DeploymentProperty property) {
		this.properties.add(property);
	}

	public List<DeploymentProperty> getProperties() {
		return this.properties;
	}

	
	public String getModuleName() {
		return getModuleNameFromModuleNameAndId(getName());
	}
	
	public String getModuleId() {
		return getModuleIdFromModuleNameAndId(getName());
	}
	
	
	/**
	 * Takes the text before the first "(", so "Orders(42)" gives "Orders"; without "(" the whole
	 * string is returned. A null name throws NullPointerException.
	 */
	String getModuleNameFromModuleNameAndId(String moduleNameAndId) {
		int index = moduleNameAndId.indexOf("(");
		if (index != -1) {
			return moduleNameAndId.substring(0, index);
		} else {
			return moduleNameAndId;			
		}
	}
	
	/**
	 * Takes the text between the first "(" and the first ")", so "Orders(42)" gives "42". If
	 * either bracket is missing, the result is "0".
	 */
	String getModuleIdFromModuleNameAndId(String moduleNameAndId) {
		int index = moduleNameAndId.indexOf("(");
		if (index != -1) {
			int index2 = moduleNameAndId.indexOf(")");
			if (index2 != -1) {
				return moduleNameAndId.substring(index+1, index2);
			}
		}
		return "0";
	}
}
