/*
 * Supplies "module" as the source type, so operation names built by the base deployer begin with
 * "module_".
 */
package com.velnonex.ibis.server.workflow.deployment;

public class ModuleDataDeployer extends AbstractDataDeployer {


	public ModuleDataDeployer(DeploymentRequest request) {
		super(request);
	}

	@Override
	protected void appendDeploymentOperationSourceType(StringBuilder builder) {
		builder.append("module");
	}

}
