/*
 * Supplies "workflow" as the source type, so operation names built by the base deployer begin with
 * "workflow_".
 */
package com.velnonex.ibis.server.workflow.deployment;

public class WorkflowDataDeployer extends AbstractDataDeployer {



	public WorkflowDataDeployer(DeploymentRequest request) {
	    super(request);
	}



	@Override
    protected void appendDeploymentOperationSourceType(StringBuilder builder) {
		builder.append("workflow");
	}







}
