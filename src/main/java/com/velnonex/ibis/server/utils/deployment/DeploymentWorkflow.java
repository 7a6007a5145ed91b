/*
 * Named container that collects DeploymentModule objects in the order they are added.
 */
package com.velnonex.ibis.server.utils.deployment;

import java.util.ArrayList;
import java.util.List;

/**
 * A workflow of a "Deploy" response with the modules whose properties are deployed.
 */
public class DeploymentWorkflow {

	private final List<DeploymentModule> modules = new ArrayList<DeploymentModule>();

	private final String name;

	public DeploymentWorkflow(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addModule(DeploymentModule module) {
		this.modules.add(module);
	}

	/**
	 * Returns the live list, so callers can change the modules without calling addModule; nulls
	 * and duplicates are accepted.
	 */
	public List<DeploymentModule> getModules() {
		return this.modules;
	}
}
