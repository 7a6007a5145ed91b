/*
 * Holds a remote system's URL, login, password and user or group, and exposes the inherited remote
 * system name as the name of its deployment column.
 */
package com.velnonex.ibis.configuration.wizards.deployments.workflow;

import com.velnonex.ibis.server.repository.RemoteSystem;

public class DeploymentSystem extends RemoteSystem {
    public DeploymentSystem(String url, String login, String password, String userOrGroup) {
        super(url, login, password, userOrGroup);
    }

    public String getDeploymentSystemColumnName() {
        return getRemoteSystemName();
    }
}
