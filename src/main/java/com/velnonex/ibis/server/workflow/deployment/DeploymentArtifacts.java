/*
 * Declares DeploymentArtifacts as an empty type with no fields or behaviour.
 */
package com.velnonex.ibis.server.workflow.deployment;

public class DeploymentArtifacts {

}
