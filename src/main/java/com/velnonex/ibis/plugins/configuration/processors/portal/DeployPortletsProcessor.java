/*
 * Deploys portlets locally for the login user through PortletDeployment, with null as the first
 * argument. When the IBIS client login is possible, throwRemoteFunctionNotSupported() is called
 * first.
 */
package com.velnonex.ibis.plugins.configuration.processors.portal;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.portal.PortletDeployment;

public class DeployPortletsProcessor extends AbstractISConfigurationProcessor {

	public static final String OPERATION_DEPLOY_PORTLETS = "deployPortlets";
	
	@Override
	protected void doProcess() throws Exception {
		if (canLoginWithIBISClient()) {
			throwRemoteFunctionNotSupported();
		}
		PortletDeployment.getInstance().deploy(null, getLoginUserName());
	}

	@Override
	protected String getOperationName() {
		return OPERATION_DEPLOY_PORTLETS;
	}
}
