/*
 * Lists all roles of the process user system for the login user's tenant. The result is a
 * PortalRoleList element with one Role child per role, in the order getAllRoles returns them. The
 * interface is built by ProcessUserSystemFactory for the tenant that IBISUserEngine reports for
 * the login user. As in the other portal processors, throwRemoteFunctionNotSupported() is called
 * when the IBIS client login is possible.
 */
package com.velnonex.ibis.plugins.configuration.processors.portal;

import com.velnonex.ibis.external.systems.ProcessUserSystemInterface;
import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.processUser.ProcessUserSystemFactory;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class GetPortalRoleListProcessor extends AbstractISConfigurationProcessor {

	public static final String OPERATION_GET_PORTAL_ROLE_LIST = "getPortalRoleList";
	private static final IBISTracer Tracer = IBISTracer.getTracer(GetPortalRoleListProcessor.class);
	
	@Override
	protected void doProcess() throws Exception {
		if (canLoginWithIBISClient()) {
			throwRemoteFunctionNotSupported();
		}
		List<String> roleList = getProcessUserSystemInterface(getLoginUserName()).getAllRoles();
		Element roleListElement = getRoleListElement(roleList);
		getResponse().addResponseContent(roleListElement);
	}

	@Override
	protected String getOperationName() {
		return OPERATION_GET_PORTAL_ROLE_LIST;
	}

	/**
	 * An empty role list still yields an empty PortalRoleList element in the response.
	 */
	private Element getRoleListElement(List<String> roleList) {
		Element roleListElement = DocumentHelper.createElement("PortalRoleList");
		for (String role : roleList) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("getPortalRoleList(): found role=" + role);
			}
			roleListElement.addElement("Role").addText(role);
		}
		return roleListElement;
	}

	/**
	 * Each call asks the factory for a new interface, keyed by the tenant of the given user or
	 * group.
	 */
	private ProcessUserSystemInterface getProcessUserSystemInterface(String userOrGroup) throws VelnonexException {
		IBISUserEngine engine = IBISUserEngine.getInstance();
		return ProcessUserSystemFactory.getInstance().newInterface(engine.getTenant(userOrGroup));
	}
}
